package co.cytero.common.playback

enum class PlayerState { IDLE, PREPARED, ENDED }
