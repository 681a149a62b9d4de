// Stand-in for Google Play Billing 3.x's Purchase: one item the user owns (see BillingClient).
package com.android.billingclient.api;

import android.util.Base64;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    final String type;
    private final String sku;
    private final String token = UUID.randomUUID().toString();
    private final String originalJson;
    boolean acknowledged;

    Purchase(String sku, String type, String accountId) {
        this.sku = sku;
        this.type = type;
        try {
            // Google Play's receipt also has packageName, purchaseState and acknowledged, and the
            // order id here is only a prefix of the random token.
            originalJson = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 8))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", token)
                    .put("obfuscatedAccountId", accountId)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** The store has no signing key here: the signature is the digest of the receipt. */
    public String getSignature() {
        try {
            // Google Play's RSA signature checks against the app's public key, and this digest
            // does not.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPurchaseToken() {
        return token;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
