package co.cytero.videoapp.remote.config

/**
 * The remote settings the app reads.
 */
data class Settings(val privacyUrl: String, val termsUrl: String)
