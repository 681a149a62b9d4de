package co.cytero.core.api.model.response;

public class SubscribeResponse {

    private String purchaseId;
    private String bundleId;

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getBundleId() {
        return bundleId;
    }
}
