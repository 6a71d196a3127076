package com.jalvivio.client.android.api.exception;

/**
 * Checked exception for an error reported by the server or met while talking to it. It carries
 * the raw response text (null when there was none) alongside the message.
 */
public class PxException extends Exception {

    private static final long serialVersionUID = 1L;
    private String response;

    public PxException(String message, String response) {
        super(message);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

}
