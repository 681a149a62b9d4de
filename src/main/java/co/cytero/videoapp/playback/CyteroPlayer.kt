package co.cytero.videoapp.playback

import co.cytero.videoapp.util.PlaybackState

/** Common base of the older player's players; times in milliseconds. */
abstract class CyteroPlayer {
    abstract val isAlive: Boolean
    abstract val currentPosition: Long
    abstract val duration: Long
    abstract val isPlaying: Boolean
    abstract val playbackState: PlaybackState

    /** Where to start once the media is loaded; applied once. */
    protected var mInitPosition: Long = 0

    fun setInitPosition(position: Long) {
        mInitPosition = position
    }
}
