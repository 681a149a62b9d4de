package co.cytero.core.api.model.request;

public class UnsubscribeRequest {

    private final String purchaseId;

    public UnsubscribeRequest(String purchaseId) {
        this.purchaseId = purchaseId;
    }
}
