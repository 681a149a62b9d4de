/*
 * Shows the playback settings dialogs and reports when the user leaves them. The view model opens
 * the main settings dialog as soon as it is constructed. Its captions and quality entries replace
 * it with the matching sub-dialog in the same dialog slot, and a dismiss from whichever dialog is
 * showing emits on dismissed. View.Impl builds each dialog view from the context of a host Android
 * view.
 */
package co.cytero.videoapp.ui.viewmodel.playback.settings

import android.app.Activity
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.newChildSwapDisposable
import co.cytero.videoapp.ui.viewmodel.playback.settings.captions.CaptionsSettingsDialog
import co.cytero.videoapp.ui.viewmodel.playback.settings.quality.QualitySettingsDialog
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

object Settings {

    interface View {

        fun createQualitySettingsDialog(): QualitySettingsDialog.View

        fun createSettingsDialog(): SettingsDialog.View

        fun createCaptionsSettingsDialog(): CaptionsSettingsDialog.View

        /**
         * The host view's context must be an Activity; with any other context each create call
         * throws ClassCastException.
         */
        class Impl(private val view: android.view.View) : View {

            override fun createQualitySettingsDialog(): QualitySettingsDialog.View {

                return QualitySettingsDialog.View.Impl(view.context as Activity)
            }

            override fun createSettingsDialog(): SettingsDialog.View {

                return SettingsDialog.View.Impl(view.context as Activity)
            }

            override fun createCaptionsSettingsDialog(): CaptionsSettingsDialog.View {

                return CaptionsSettingsDialog.View.Impl(view.context as Activity)
            }
        }
    }

    interface ViewModel :
            Disposable,
            AddDisposable {

        val dismissed: Observable<Unit>

        class Impl(
                internal val view: View,
                internal val playingVideoEntity: PlayingVideoEntity,
                internal val factory: SettingsViewModelFactory
        ) : BaseViewModel(), ViewModel {

            // As a PublishSubject it delivers a dismiss only to subscribers present at that
            // moment, so a subscriber added later misses earlier dismissals.
            override val dismissed: PublishSubject<Unit> = PublishSubject.create()

            // One slot shared by all three show methods, each of which fills it through set.
            private val dialog = newChildSwapDisposable()

            init {

                // Runs from the constructor, so creating the view model already shows the main
                // dialog.
                showSettingsDialog()
            }

            private fun showSettingsDialog() {

                dialog.set {
                    factory.createSettingsDialog(view.createSettingsDialog()).also {
                        // showSettingsDialog is called only from init, so after moving to a
                        // sub-dialog this view model never shows the main dialog again.
                        it.onCaptionsClicked { showCaptionsSettingsDialog() }
                        it.onQualityClicked { showQualitySettingsDialog() }
                        it.onDismiss { dismissed.onNext(Unit) }
                    }
                }
            }

            internal fun showCaptionsSettingsDialog() {

                dialog.set {
                    factory.createCaptionsSettingsDialog(view.createCaptionsSettingsDialog()).also {
                        // The sub-dialog has no route back to the main dialog; dismissing it emits
                        // dismissed exactly as dismissing the main dialog does.
                        it.onDismiss { dismissed.onNext(Unit) }
                    }
                }
            }

            internal fun showQualitySettingsDialog() {

                dialog.set {
                    factory.createQualitySettingsDialog(view.createQualitySettingsDialog()).also {
                        it.onDismiss { dismissed.onNext(Unit) }
                    }
                }
            }
        }
    }
}
