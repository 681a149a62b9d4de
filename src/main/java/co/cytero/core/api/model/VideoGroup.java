package co.cytero.core.api.model;

import java.io.Serializable;

/**
 * Base of channels and playlists.
 */
public abstract class VideoGroup implements Serializable {

    protected String id;
    public String title;

    public String getBaseId() {
        return id;
    }
}
