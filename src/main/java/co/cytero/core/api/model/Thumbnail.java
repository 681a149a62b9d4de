package co.cytero.core.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * An image in several widths.
 */
public class Thumbnail implements Serializable {

    private List<Image> images;

    /**
     * The url of the narrowest image at least size pixels wide, else of the widest one; null
     * without images.
     */
    public String getUrl(int size) {
        if (images == null) return null;
        Image best = null;
        for (Image image : images) {
            if (image.width >= size && (best == null || image.width < best.width)) best = image;
        }
        if (best == null) {
            for (Image image : images) {
                if (best == null || image.width > best.width) best = image;
            }
        }
        return best == null ? null : best.url;
    }

    public static class Image implements Serializable {
        private int width;
        private String url;
    }
}
