package co.cytero.videoapp.ads

/** Size of the surface the ads are shown on, in pixels. */
interface IAdsSurfaceConnector {
    fun getSurfaceWidth(): Int
    fun getSurfaceHeight(): Int
}
