package com.jalvivio.client.android.api.exception;

/**
 * The payment processor declined the credit card. Carries the response text.
 */
public class PxCreditCardDeclinedException extends Exception {

    private static final long serialVersionUID = 1L;
    private String response;

    public PxCreditCardDeclinedException(String message, String response) {
        super(message);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

}
