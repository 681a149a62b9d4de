package co.cytero.core.api.model.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class URLUtils {

    private URLUtils() {
    }

    /** Percent-encodes a query parameter value (a space becomes %20). */
    public static String encodeURLParameterValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
