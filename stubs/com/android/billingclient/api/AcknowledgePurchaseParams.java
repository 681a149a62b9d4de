// Stand-in for Google Play Billing 3.x's AcknowledgePurchaseParams (see BillingClient).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    final String token;

    private AcknowledgePurchaseParams(String token) {
        this.token = token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String token;

        public Builder setPurchaseToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Builds with a null token here; Play Billing's build throws IllegalArgumentException
         * instead.
         */
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(token);
        }
    }
}
