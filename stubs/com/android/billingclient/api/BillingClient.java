// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing): the Play store on this
// device, with no payment service. Nothing is owned and every purchase flow ends USER_CANCELED,
// unless a test first calls approveNextPurchase(sku, ...), the user's consent to pay for that sku
// in that test's application only.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Skus whose next purchase flow the user pays for, with the price shown (test hook). */
    private static final Map<String, SkuDetails> approved = new HashMap<>();
    private static Application approvedIn;

    /** The next purchase flow of this sku completes with a new purchase at the given price. */
    public static synchronized void approveNextPurchase(String sku, long priceMicros, String currency) {
        approvals().put(sku, new SkuDetails(sku, null, priceMicros, currency));
    }

    /** The approvals made in the running application (test): those of an earlier one are dropped. */
    private static synchronized Map<String, SkuDetails> approvals() {
        if (approvedIn != ActivityThread.currentApplication()) approved.clear();
        approvedIn = ActivityThread.currentApplication();
        return approved;
    }

    private static synchronized SkuDetails takeApproval(String sku) {
        return approvals().remove(sku);
    }

    private static synchronized SkuDetails offer(String sku, String type) {
        SkuDetails shown = approvals().get(sku);
        return shown == null ? new SkuDetails(sku, type, 0, "USD")
                : new SkuDetails(sku, type, shown.getPriceAmountMicros(), shown.getPriceCurrencyCode());
    }

    private final PurchasesUpdatedListener listener;
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) details.add(offer(sku, params.type));
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /** Shows the purchase screen; the user's answer reaches the listener later, on the main thread. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        boolean paid = takeApproval(details.getSku()) != null;
        main.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
                return;
            }
            Purchase purchase = new Purchase(details.getSku(), details.type, params.accountId);
            synchronized (owned) {
                owned.put(purchase.getPurchaseToken(), purchase);
            }
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), list);
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned.values()) if (p.type.equals(type)) list.add(p);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase p;
        synchronized (owned) {
            p = owned.get(params.token);
        }
        if (p != null) p.acknowledged = true;
        listener.onAcknowledgePurchaseResponse(new BillingResult(
                p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""));
    }

    /** A consumed item is no longer owned, so it can be bought again. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase p;
        synchronized (owned) {
            p = owned.remove(params.token);
        }
        listener.onConsumeResponse(new BillingResult(
                p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), params.token);
    }
}
