/*
 * These are the states the ad player reports to the AdsManager during playback.
 */
package co.cytero.videoapp.ads

enum class AdsState {
    IDLE,
    LOADING,
    CONTENT_PAUSE_REQUESTED,
    CONTENT_RESUME_REQUESTED,
    CONTENT_AND_ADS_COMPLETED,
    FORCE_STOPPED
}
