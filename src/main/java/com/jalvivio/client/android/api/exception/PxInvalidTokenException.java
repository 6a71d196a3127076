package com.jalvivio.client.android.api.exception;

/**
 * The server refused the access token as invalid or expired. Extends Exception, not PxException,
 * so callers can catch it apart from general errors.
 */
public class PxInvalidTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public PxInvalidTokenException(String message) {
        super(message);
    }

}
