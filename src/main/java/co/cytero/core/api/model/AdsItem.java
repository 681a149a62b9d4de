/*
 * Accessors for an ad tag: its source, id, size, whether it is VAST or VMAP, and extra parameters.
 */
package co.cytero.core.api.model;

import java.util.Map;

/**
 * An ad network tag description.
 */
public interface AdsItem {

    String getSource();

    String getId();

    String getDoubleClickSz();

    boolean isVast();

    boolean isVmap();

    Map<String, String> getExtraParams();
}
