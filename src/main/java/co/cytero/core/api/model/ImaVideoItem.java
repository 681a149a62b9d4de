package co.cytero.core.api.model;

/**
 * A video as the ads code sees it.
 */
public interface ImaVideoItem {

    /** The ad source of an ad item in a playlist. */
    AdsItem getItemsAdsItem();

    boolean isAdsCompatible();

    String getItemsTitle();

    VideoItemAdsConfig getItemAdsConfig();
}
