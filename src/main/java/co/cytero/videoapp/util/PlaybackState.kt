/*
 * The three states a player can be in: idle, playing or paused.
 */
package co.cytero.videoapp.util

enum class PlaybackState { IDLE, PLAYING, PAUSED }
