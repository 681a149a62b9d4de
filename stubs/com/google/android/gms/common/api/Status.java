// Stand-in for Google Play services' Status: a status code, 0 = success.
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    public static final int INVALID_REQUEST = 2100;
    private final int statusCode;

    public Status(int statusCode) { this.statusCode = statusCode; }

    public boolean isSuccess() { return statusCode <= SUCCESS; }
}
