/*
 * Shows a bottom-sheet settings menu for the playing video and wires its rows to app data. The
 * View builds and shows the sheet at construction and exposes row clicks and dismissal as Rx
 * streams. The ViewModel subscribes to permission, session, captions, ads and quality sources to
 * set row visibility and labels. Share and watch-later clicks are handled here, while quality and
 * captions clicks are passed on through the ViewModel's own observables. Every subscription is
 * added to the ViewModel's disposables, and disposing the ViewModel and dismissing the sheet are
 * linked, so either one tears down both.
 */
package co.cytero.videoapp.ui.viewmodel.playback.settings

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.PermissionsProvider
import co.cytero.core.data.auth.SessionTypeSource
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.entity.playback.Quality
import co.cytero.core.data.platform.StringResources
import co.cytero.core.data.playback.ads.AdsController
import co.cytero.core.data.playback.closedcaptions.CaptionsSettingService
import co.cytero.core.data.playback.quality.CurrentVideoQualitiesSource
import co.cytero.core.data.video.ShareUrlProvider
import co.cytero.core.data.watchlater.WatchLaterSource
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.dismissed
import co.cytero.extenstions.find
import co.cytero.extenstions.setVisible
import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.mapToLatestFrom
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.EmailAuthActivity
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.viewmodel.playback.settings.watchlater.WatchLaterProcessor

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding2.view.clicks

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

object SettingsDialog {

    interface View {
        val onWatchLaterClicked: Observable<Unit>
        val onShareClicked: Observable<Unit>
        val onClosedCaptionsClicked: Observable<Unit>
        val onVideoQualityClicked: Observable<Unit>
        val onDialogDismissed: Observable<Unit>

        fun setClosedCaptionsVisibility(visible: Boolean)
        fun setQualityVisibility(visible: Boolean)
        fun setVideoQualitySubtitle(subtitle: String)
        fun showShareDialog(link: String)
        fun setWatchLaterIcon(@DrawableRes icon: Int)
        fun setWatchLaterTitle(@StringRes title: Int)
        fun setWatchLaterVisibility(visible: Boolean)
        fun showAuth()
        fun destroy()

        class Impl(private val activity: Activity) : View {

            // The sheet is created and shown as soon as Impl is constructed. Property initializers
            // run in declaration order, so setContentView has already run when the find calls
            // below look up the rows.
            private val dialog = BottomSheetDialog(activity, R.style.ThemeDialog).apply {
                setContentView(R.layout.dialog_playback_settings)
                // Opening fully expanded keeps every row visible without the user having to drag
                // the sheet up.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                show()
            }

            private val videoQuality = dialog.find<android.view.View>(R.id.video_quality)
            private val videoQualitySubtitle = dialog.find<TextView>(R.id.video_quality_subtitle)
            private val closedCaptions = dialog.find<android.view.View>(R.id.closed_captions)
            private val share = dialog.find<android.view.View>(R.id.share)
            private val watchLater = dialog.find<android.view.View>(R.id.watch_later)
            private val watchLaterIcon = dialog.find<ImageView>(R.id.watch_later_icon)
            private val watchLaterTitle = dialog.find<TextView>(R.id.watch_later_title)
            private val contentView = dialog.find<android.view.View>(R.id.content_container)
            // This is the stream the ViewModel uses to dispose itself when the user closes the
            // sheet.
            override val onDialogDismissed: Observable<Unit> = dialog.dismissed()

            // RxBinding's clicks() emits Unit once per tap. These are the raw streams that the
            // ViewModel maps and subscribes to.
            override val onVideoQualityClicked = videoQuality.clicks()
            override val onClosedCaptionsClicked = closedCaptions.clicks()
            override val onShareClicked = share.clicks()
            override val onWatchLaterClicked = watchLater.clicks()

            override fun setWatchLaterIcon(icon: Int) {
                watchLaterIcon.setImageResource(icon)
            }

            override fun setWatchLaterTitle(title: Int) {
                watchLaterTitle.setText(title)
            }

            override fun setWatchLaterVisibility(visible: Boolean) {
                watchLater.setVisible(visible)
            }

            override fun setClosedCaptionsVisibility(visible: Boolean) {
                closedCaptions.setVisible(visible)
            }

            override fun setQualityVisibility(visible: Boolean) {
                videoQuality.setVisible(visible)
            }

            override fun setVideoQualitySubtitle(subtitle: String) {
                videoQualitySubtitle.setText(subtitle)
            }

            override fun showShareDialog(link: String) {
                // runCatching swallows a failing startActivity, for example
                // ActivityNotFoundException when no app accepts ACTION_SEND with text/plain. A
                // share tap then does nothing instead of crashing.
                kotlin.runCatching {
                    val sendIntent = Intent()
                        .setAction(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, link)
                        .setType("text/plain")
                    activity.startActivity(sendIntent)
                }
            }

            override fun showAuth() {
                // The extras are read by name on the EmailAuthActivity side. The result of that
                // screen comes back to the hosting activity under request code 1098, not to this
                // class.
                val intent = Intent(activity, EmailAuthActivity::class.java)
                intent.putExtra("IGNORE_PROFILE_INFO", true)
                intent.putExtra("extra_from", "from_watch_later")
                intent.putExtra("EXTRA_SHOW_SKIP_BUTTON", false)
                activity.startActivityForResult(intent, 1098)
            }

            override fun destroy() {
                // Called from the disposal hook the ViewModel registers, so disposing the
                // ViewModel closes the sheet.
                dialog.dismiss()
            }
        }
    }

    interface ViewModel: AddDisposable, Disposable {
        val onVideoQualityClicked: Observable<Unit>
        val onClosedCaptionsClicked: Observable<Unit>

        class Impl(
                private val view: SettingsDialog.View,
                playingVideoEntity: PlayingVideoEntity,
                captionService: CaptionsSettingService,
                qualitiesSource: CurrentVideoQualitiesSource,
                adsController: AdsController,
                stringResources: StringResources,
                permissionsProvider: PermissionsProvider,
                watchLaterSource: WatchLaterSource,
                watchLaterProcessor: WatchLaterProcessor,
                sessionSource: SessionTypeSource,
                schedulers: SchedulersSet,
                shareUrlProvider: ShareUrlProvider
        ) : ViewModel, BaseViewModel() {

            // These are re-exposed unchanged so an outside caller can react to the quality and
            // captions rows. The ViewModel itself does not subscribe to them.
            override val onVideoQualityClicked = view.onVideoQualityClicked
            override val onClosedCaptionsClicked = view.onClosedCaptionsClicked


            init {
                // Disposing the ViewModel disposes this entry too, which dismisses the sheet
                // through view.destroy().
                plusAssign(Observables.doOnDispose { view.destroy() })
                // Closing the sheet by any means disposes every subscription added here.
                plusAssign(view.onDialogDismissed.subscribeNoErrors { dispose() })

                // The watch-later row is shown only when the feature is enabled and the video id
                // is non-empty. For example, enabled but id "" maps to false, so the row is hidden
                // and its icon and title are left as they are.
                plusAssign(permissionsProvider.isWatchLaterEnabled()
                        .map { isEnabled -> isEnabled && playingVideoEntity.video.id.id.isNotEmpty() }
                        .observeOn(schedulers.main)
                        .subscribeNoErrors {
                            if (it) {
                                // Saved state is read once for each emission of the permission
                                // stream. The label is not refreshed while the sheet stays open,
                                // but a watch-later tap closes the sheet anyway.
                                val watchLaterPair = if (watchLaterSource.isSaved(playingVideoEntity.video.id.id)) {
                                    R.drawable.ic_watch_later_active to R.string.remove_from_watch_later
                                } else {
                                    R.drawable.ic_watch_later to R.string.add_to_watch_later
                                }
                                view.setWatchLaterIcon(watchLaterPair.first)
                                view.setWatchLaterTitle(watchLaterPair.second)
                            }
                            view.setWatchLaterVisibility(it)
                        })

                // Each tap is replaced by the current session type. Authorized users get the
                // toggle from watchLaterProcessor, and anyone else is sent to the email auth
                // screen.
                plusAssign(view.onWatchLaterClicked.mapToLatestFrom(sessionSource.sessionType)
                        .observeOn(schedulers.main)
                        .subscribeNoErrors { sessionType ->
                            if (sessionType.isAuthorized) {
                                watchLaterProcessor.process(playingVideoEntity)
                            } else {
                                view.showAuth()
                            }
                            // Both branches end by disposing, which dismisses the sheet after a
                            // single action.
                            dispose()
                        })


                // The captions row follows the settings' isAvailable flag. distinctUntilChanged
                // skips repeated visibility calls when other settings fields change.
                plusAssign(captionService.settings.map { it.isAvailable }
                        .distinctUntilChanged()
                        .observeOn(schedulers.main)
                        .subscribeNoErrors(view::setClosedCaptionsVisibility))

                // The quality row is visible only while the ad state is Idle, so it hides during
                // any other ad state. With no observeOn here, setQualityVisibility runs on
                // whichever thread adsController.state emits on.
                plusAssign(adsController.state
                        .map { it == AdsController.AdState.Idle }
                        .distinctUntilChanged()
                        .subscribeNoErrors(view::setQualityVisibility))

                plusAssign(qualitiesSource.selectedQuality
                        .distinctUntilChanged()
                        .map {
                            // Auto maps to the "auto" string. Any other quality formats n_p with
                            // its resolution, for example 720 is substituted into n_p.
                            when (it) {
                                is Quality.Auto -> stringResources.getString(R.string.auto)
                                else -> stringResources.getString(R.string.n_p, it.resolution)
                            }
                        }
                        .observeOn(schedulers.main)
                        .subscribeNoErrors(view::setVideoQualitySubtitle))

                // The share URL is built when the tap arrives, then the chooser is launched on the
                // main scheduler. Disposing afterwards closes the sheet while the share target
                // opens.
                plusAssign(view.onShareClicked
                        .map { shareUrlProvider.getShareUrl(playingVideoEntity) }
                        .observeOn(schedulers.main)
                        .subscribeNoErrors {
                            view.showShareDialog(it)
                            dispose()
                        })
            }
        }
    }
}
