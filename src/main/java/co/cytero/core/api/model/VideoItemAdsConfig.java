package co.cytero.core.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * Per-video ads override (custom ad-break offsets).
 */
public class VideoItemAdsConfig implements Serializable {

    private AdsOverride adsOverride;

    public AdsOverride getAdsOverride() {
        return adsOverride;
    }

    public static class AdsOverride implements Serializable {
        private List<Float> offsets;

        public List<Float> getOffsets() {
            return offsets;
        }
    }
}
