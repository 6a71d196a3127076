package com.jalvivio.client.android.api.exception;

/**
 * The guest's email address must be verified before the call is allowed. Carries the response
 * text.
 */
public class PxUnverifiedEmailException extends Exception {

    private static final long serialVersionUID = 1L;
    private String response;

    public PxUnverifiedEmailException(String message, String response) {
        super(message);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

}
