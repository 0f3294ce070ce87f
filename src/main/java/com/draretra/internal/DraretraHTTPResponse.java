/*
 * A mutable holder that pairs an HTTP status with the server's error code; it is filled through
 * setters and read through getters, with no checks on the values.
 */
package com.draretra.internal;

/**
 * What DraretraUtils.DoNetworkCall returns: the HTTP status and the X-Draretra-Error-Code header,
 * each 0 until set.
 */
public class DraretraHTTPResponse {
    private int statusCode;
    private int errorCode;

    public int getStatusCode() {
        return statusCode;
    }
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
