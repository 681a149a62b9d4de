// Stand-in for the IMA SDK's AdsRequest: an ad tag url or an inline ads response (VMAP), plus content progress.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {
    private String adTagUrl;
    private String adsResponse;
    private ContentProgressProvider contentProgressProvider;

    public String getAdTagUrl() { return adTagUrl; }

    public void setAdTagUrl(String adTagUrl) { this.adTagUrl = adTagUrl; }

    public String getAdsResponse() { return adsResponse; }

    public void setAdsResponse(String adsResponse) { this.adsResponse = adsResponse; }

    public ContentProgressProvider getContentProgressProvider() { return contentProgressProvider; }

    public void setContentProgressProvider(ContentProgressProvider provider) { this.contentProgressProvider = provider; }
}
