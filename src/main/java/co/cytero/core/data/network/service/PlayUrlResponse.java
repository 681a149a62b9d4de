package co.cytero.core.data.network.service;

import java.util.List;

/**
 * The play url of a video, or, without one, the bundles, products or rentals that open it.
 */
public class PlayUrlResponse {

    private boolean success;
    private boolean notCytero;
    private String url;
    private String urlType;
    private boolean paidAccess;
    private String drmType;
    private String licenseUrl;
    private String authToken;
    private List<String> bundleIds;
    private List<String> productIds;
    private List<String> rentalIds;
    private String recommendedBundleId;

    public boolean isSuccess() {
        return success;
    }

    /** The video is hosted outside the platform. */
    public boolean isNotCytero() {
        return notCytero;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlType() {
        return urlType;
    }

    public boolean isPaidAccess() {
        return paidAccess;
    }

    public String getDrmType() {
        return drmType;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public String getAuthToken() {
        return authToken;
    }

    public List<String> getBundleIds() {
        return bundleIds;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public List<String> getRentalIds() {
        return rentalIds;
    }

    public String getRecommendedBundleId() {
        return recommendedBundleId;
    }
}
