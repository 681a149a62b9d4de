package co.cytero.core.data.playback.ads.events

/** The app's view of the IMA ad events it follows. */
sealed class AdEvent {
    object Loaded : AdEvent()
    object Tapped : AdEvent()
    object ContentPause : AdEvent()
    object ContentResume : AdEvent()
    object Started : AdEvent()
    object Completed : AdEvent()
    object Resumed : AdEvent()
    object Paused : AdEvent()
}
