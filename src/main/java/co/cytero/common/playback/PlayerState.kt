/*
 * The player states reported: ready for the first time after a prepare, and playback reaching the
 * end.
 */
package co.cytero.common.playback

enum class PlayerState { PREPARED, ENDED }
