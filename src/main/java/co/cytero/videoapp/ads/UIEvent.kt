/*
 * These are screen events: a video change, Back, a cast connection and the activity's destruction.
 */
package co.cytero.videoapp.ads

enum class UIEvent {
    VIDEO_CHANGED,
    BACK_PRESSED,
    CHROMECAST_CONNECTED,
    ACTIVITY_DESTROYED
}
