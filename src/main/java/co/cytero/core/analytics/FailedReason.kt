package co.cytero.core.analytics

/** Why a video could not be played. */
enum class FailedReason { UNPLAYBLE, PRIVATE, GEOBLOCKING }
