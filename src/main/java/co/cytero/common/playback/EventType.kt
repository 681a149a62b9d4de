/*
 * The kinds of player event: per-second playback progress, or a player error.
 */
package co.cytero.common.playback

enum class EventType { PROGRESS, ERROR }
