package co.cytero.core.api.model;

/**
 * What the server sees of the client.
 */
public class ClientInfo {

    private String ip;

    public String getIp() {
        return ip;
    }
}
