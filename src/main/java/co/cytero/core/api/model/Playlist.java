package co.cytero.core.api.model;

public class Playlist extends VideoGroup {
}
