package co.cytero.common.playback

/** The screen a playback manager reports to. */
interface PlaybackManagerCallback
