package co.cytero.core.api.model;

import java.util.List;

/**
 * The consumer site the app belongs to: its ads config and its menu items.
 */
public class Consumer {

    private String id;
    private AdsConfig adsConfig;
    private List<Item> items;

    public AdsConfig getAdsConfig() {
        return adsConfig;
    }

    /** The item of type "directory" (the channel directory), or null. */
    public Item findDirectoryItem() {
        if (items == null) return null;
        for (Item item : items) {
            if ("directory".equals(item.type)) return item;
        }
        return null;
    }

    public static class Item {
        private String id;
        private String type;

        public String getId() {
            return id;
        }
    }
}
