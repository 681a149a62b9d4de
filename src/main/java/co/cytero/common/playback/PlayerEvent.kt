package co.cytero.common.playback

/** A player event: PROGRESS carries the position in ms, ERROR the failure. */
class PlayerEvent(val type: EventType, val positionMs: Long = 0, val error: Throwable? = null)
