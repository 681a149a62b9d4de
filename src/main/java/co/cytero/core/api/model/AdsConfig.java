package co.cytero.core.api.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Ads configuration: enabled flag, ad source, ad-break offsets in seconds and the frequency
 * (number of videos between ad breaks, cycled).
 */
public class AdsConfig implements Serializable {

    private boolean enabled;
    private List<Integer> frequency;
    @JsonAdapter(SourceAdapter.class)
    private AdsItem source;
    private List<Float> offsets;

    public boolean isEnabled() {
        return enabled;
    }

    public List<Integer> getFrequency() {
        return frequency;
    }

    public AdsItem getSource() {
        return source;
    }

    public List<Float> getOffsets() {
        return offsets;
    }

    /** Reads an ad source object with AdsSource's JSON rules. */
    public static class SourceAdapter implements JsonDeserializer<AdsItem> {
        @Override
        public AdsItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return new AdsSource(json.getAsJsonObject());
        }
    }
}
