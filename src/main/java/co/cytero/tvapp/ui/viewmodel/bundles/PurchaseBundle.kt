/*
 * Runs one in-app purchase of a bundle item and turns its outcome into a Result. Constructing
 * ViewModel.Impl subscribes to the purchase service's status stream before it starts the purchase,
 * so the subscription exists before that request can produce any status. Each status is mapped to
 * its presentation form and handled on the main scheduler. Completed and Failed statuses show a
 * toast through View and then emit on result. View.Impl puts up a progress dialog as soon as it is
 * built, and disposing the view model stops the status subscription and then dismisses that
 * dialog.
 */
package co.cytero.tvapp.ui.viewmodel.bundles

import android.content.Context
import androidx.appcompat.app.AlertDialog

import co.cytero.common.patterns.Mapper
import co.cytero.common.presentation.models.PresentationPurchaseStatus
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.core.util.ActivityHolder
import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R
import co.cytero.videoapp.services.purchase.PurchaseService
import co.cytero.videoapp.services.purchase.PurchaseService.PurchaseRequest
import co.cytero.videoapp.services.purchase.PurchaseService.PurchaseStatus
import co.cytero.videoapp.ui.util.AlertHelper

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object PurchaseBundle {

    /**
     * The outcome emitted on result; an Initiated status produces none of these.
     */
    enum class Result {
        Success, Failed, Cancelled
    }

    interface ViewModel : Disposable, AddDisposable {

        val result: Observable<Result>

        class Impl(
            private val view: View,
            activityHolder: ActivityHolder,
            schedulersSet: SchedulersSet,
            purchaseService: PurchaseService,
            purchaseStatusMapper: Mapper<PurchaseStatus, PresentationPurchaseStatus>,
            bundleItem: BundleItemViewData
        ) : BaseViewModel(), ViewModel {

            // A PublishSubject does not replay, so only subscribers already attached when a status
            // is handled receive its Result.
            override val result: Subject<Result> = PublishSubject.create()

            init {
                plusAssign(
                    purchaseService.status
                        .map(purchaseStatusMapper::map)
                        .observeOn(schedulersSet.main)
                        .subscribeNoErrors { status ->
                            when (status) {
                                // Initiated only marks the start of the flow, so nothing is shown
                                // or emitted.
                                PresentationPurchaseStatus.Initiated -> {
                                    // nothing todo
                                }
                                PresentationPurchaseStatus.Cancelled -> result.onNext(Result.Cancelled)
                                is PresentationPurchaseStatus.Completed -> {
                                    // The message is shown before the Result goes out, so the
                                    // toast is already up when a result subscriber reacts, for
                                    // example by disposing this view model.
                                    view.showSuccessMessage(message = status.message)
                                    result.onNext(Result.Success)
                                }
                                is PresentationPurchaseStatus.Failed -> {
                                    view.showFailedMessage(message = status.message)
                                    result.onNext(Result.Failed)
                                }
                            }
                        }
                )

                // The subscription type picks the request kind. "PRODUCT" becomes a Consumable
                // that also carries the playable id. Any other type becomes a NonConsumable. For a
                // PRODUCT item with no playableId, requireNotNull throws IllegalArgumentException
                // during construction.
                purchaseService.purchaseItem(
                    request = when (bundleItem.subscription.type) {
                        "PRODUCT" -> PurchaseRequest.Consumable(
                            activity = activityHolder,
                            sku = bundleItem.subscription.productId,
                            bundleId = bundleItem.bundleId.id,
                            paymentFrequency = bundleItem.subscription.paymentFrequency,
                            videoId = requireNotNull(bundleItem.playableId).id
                        )
                        else -> PurchaseRequest.NonConsumable(
                            activity = activityHolder,
                            sku = bundleItem.subscription.productId,
                            bundleId = bundleItem.bundleId.id,
                            paymentFrequency = bundleItem.subscription.paymentFrequency
                        )
                    }
                )
            }

            // Base disposal runs first and ends the status subscription; then the progress dialog
            // is dismissed.
            override fun dispose() {
                super.dispose()
                view.destroy()
            }

        }

    }


    interface View {

        fun showSuccessMessage(message: String)
        fun showFailedMessage(message: String)

        fun destroy()

        class Impl(
            private val context: Context
        ) : View {

            // The dialog is shown while View.Impl is being constructed and cannot be cancelled, so
            // the progress overlay stays up until destroy. Clearing the window background leaves
            // only the layout visible.
            private val dialog: AlertDialog = MaterialAlertDialogBuilder(context, R.style.ThemeProgressDialog)
                .setCancelable(false)
                .setView(R.layout.tv_view_overlay_progress)
                .show()
                .apply { window?.setBackgroundDrawable(null) }

            override fun showSuccessMessage(message: String) {
                AlertHelper.toast(context, message)
            }

            override fun showFailedMessage(message: String) {
                AlertHelper.toast(context, message)
            }

            override fun destroy() {
                dialog.dismiss()
            }

        }

    }

}
