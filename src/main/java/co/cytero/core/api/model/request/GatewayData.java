package co.cytero.core.api.model.request;

import co.cytero.core.billing.PurchaseData;

/**
 * The store receipt of a purchase, sent to the backend.
 */
public class GatewayData {

    private final String sku;
    private final String originalJson;
    private final String signature;
    private final String token;

    private GatewayData(String sku, String originalJson, String signature, String token) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
        this.token = token;
    }

    public static GatewayData from(PurchaseData data) {
        return new GatewayData(data.getSku(), data.getOriginalJson(), data.getSignature(), data.getToken());
    }
}
