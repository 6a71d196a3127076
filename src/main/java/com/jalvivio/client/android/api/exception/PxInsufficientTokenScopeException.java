package com.jalvivio.client.android.api.exception;

/**
 * The access token lacks the scope the call needs. Carries the response text like PxException,
 * but does not extend it.
 */
public class PxInsufficientTokenScopeException extends Exception {

    private static final long serialVersionUID = 1L;
    private String response;

    public PxInsufficientTokenScopeException(String message, String response) {
        super(message);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

}
