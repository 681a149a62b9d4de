package co.cytero.core.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * A purchasable bundle. Type "PRODUCT" is a one-off purchase for a single video.
 */
public class Subscription implements Serializable {

    public static final String FREQ_ONE_TIME = "one_time";

    private String id;
    private String productId;
    private String type;
    private String paymentFrequency;
    private String title;
    private String description;
    private List<String> channels;
    private String planType;
    private String price;
    private String annualPrice;
    private int trialDuration;

    public String getId() {
        return id;
    }

    /** The store's product id. */
    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getPaymentFrequency() {
        return paymentFrequency;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Names of the channels the bundle opens. */
    public List<String> getChannels() {
        return channels;
    }

    public String getPlanType() {
        return planType;
    }

    public String getPrice() {
        return price;
    }

    public String getAnnualPrice() {
        return annualPrice;
    }

    /** Trial length in days, 0 without a trial. */
    public int getTrialDuration() {
        return trialDuration;
    }
}
