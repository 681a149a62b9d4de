package co.cytero.core.api.model;

/**
 * An error body of the API.
 */
public class CyteroError {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
