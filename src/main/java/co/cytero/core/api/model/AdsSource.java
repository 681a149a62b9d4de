/*
 * Holds one ad source's name, id, optional size string, VMAP flag and extra string parameters, and
 * exposes them through the AdsItem getters. It is built either from explicit values or from a Gson
 * JsonObject; isKnownType checks a type string against the four supported source names.
 */
package co.cytero.core.api.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;

public class AdsSource implements AdsItem, Serializable {

    public static final String SPOTX = "spotx";
    public static final String DOUBLECLICK = "doubleclick";
    public static final String ADSTACK = "ast";
    public static final String FREEWHEEL = "freewheel";

    private String mName;
    private String mId;
    private String mDoubleClickSz;
    private boolean mVmap = false;
    private Map<String, String> mExtras;

    public AdsSource(String name, String id, String sz, Map<String, String> extras, boolean isVmap) {
        this.mName = name;
        this.mId = id;
        this.mDoubleClickSz = sz;
        this.mExtras = extras;
        this.mVmap = isVmap;
    }

    /**
     * The name and id members are required: if either is absent, json.get returns null and
     * getAsString throws. When the optional vmap, sz and extras members are absent, they stay
     * false, null and null.
     */
    public AdsSource(JsonObject json) {

        mName = json.get("name").getAsString();
        mId = json.get("id").getAsString();

        JsonElement ev = json.get("vmap");
        if (ev != null) {
            mVmap = ev.getAsBoolean();
        }

        if (json.has("sz")) {
            mDoubleClickSz = json.get("sz").getAsString();
        }

        if (json.has("extras")) {
            // The TypeToken keeps the generic Map<String, String> type, so Gson can turn an extras
            // object such as {"k":"v"} into a typed map.
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            mExtras = new Gson().fromJson(json.get("extras").getAsJsonObject(), type);
        }
    }

    /**
     * A new set is built on every call. Matching is exact and case-sensitive, so "SpotX" is not a
     * known type.
     */
    static boolean isKnownType(String type) {

        return new HashSet<String>() {{
            add(SPOTX);
            add(DOUBLECLICK);
            add(ADSTACK);
            add(FREEWHEEL);
        }}.contains(type);
    }

    @Override
    public String getSource() {
        return mName;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getDoubleClickSz() {
        return mDoubleClickSz;
    }

    /**
     * This is always the opposite of isVmap, so exactly one of the two is true for any source.
     */
    @Override
    public boolean isVast() {
        return !isVmap();
    }

    @Override
    public boolean isVmap() {
        return mVmap;
    }

    @Override
    public Map<String, String> getExtraParams() {
        return mExtras;
    }

    public Map<String, String> getExtras() {
        return mExtras;
    }

    @Override
    public String toString() {
        return String.format("AdsSource:[Name:[%s], Id:[%s]]", mName, mId);
    }
}
