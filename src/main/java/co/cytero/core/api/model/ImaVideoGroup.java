package co.cytero.core.api.model;

/**
 * A group of videos (channel) as the ads code sees it.
 */
public interface ImaVideoGroup {
}
