/*
 * Declares the subscription calls as RxJava Singles. They register a purchase receipt, cancel a
 * purchase by id, and list purchased bundles, bundles not bought for a given coupon, and all
 * bundles.
 */
package co.cytero.common.data.subscription;

import java.util.List;

import co.cytero.core.api.model.Subscription;
import co.cytero.core.api.model.request.ReceiptRequest;
import co.cytero.core.api.model.response.PurchasedBundlesResponse;
import co.cytero.core.api.model.response.SubscribeResponse;
import io.reactivex.Single;

public interface ISubscriptionRepository {

    Single<SubscribeResponse> subscribe(ReceiptRequest receiptRequest);

    Single<Object> unsubscribe(String purchaseId);

    Single<PurchasedBundlesResponse> getPurchasedBundles();

    Single<List<Subscription>> getNonPurchasedSubscriptions(String coupon);

    Single<List<Subscription>> getBundles();
}
