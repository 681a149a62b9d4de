package co.cytero.videoapp.ads

/** The content player as the ads see it; times in milliseconds. */
interface IAdsPlayerConnector : IAdsSurfaceConnector {
    val currentPosition: Long
    val duration: Long
}
