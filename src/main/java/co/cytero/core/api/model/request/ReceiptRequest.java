package co.cytero.core.api.model.request;

public class ReceiptRequest {

    private final String bundleId;
    private final String planType;
    private final GatewayData gatewayData;
    /** Only a one-off video purchase names its video. */
    private final String videoId;

    public ReceiptRequest(String bundleId, String planType, GatewayData gatewayData, String videoId) {
        this.bundleId = bundleId;
        this.planType = planType;
        this.gatewayData = gatewayData;
        this.videoId = videoId;
    }

    public ReceiptRequest(String bundleId, String planType, GatewayData gatewayData) {
        this(bundleId, planType, gatewayData, null);
    }
}
