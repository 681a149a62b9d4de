package co.cytero.core.data.playback.ads.events

/** An ad failed to load or to play. */
enum class AdError { Load, Play }
