/*
 * Stand-in for com.networking.error.NetworkError, the error type of the networking library the
 * app was written against. That library is not served here, so this small Exception carries
 * what the app reads of it: the error's detail text.
 */
package com.networking.error;

public class NetworkError extends Exception {
    private final String errorDetail;

    public NetworkError(String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
