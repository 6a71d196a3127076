package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * The answer to a check-in: the short card number the location gave and, as text, when it
 * expires.
 */
public class CheckinReply implements Serializable {

    private static final long serialVersionUID = 1L;
    private String shortCardNumber;
    private String expirationTime;

    public String getShortCardNumber() {
        return shortCardNumber;
    }

    public void setShortCardNumber(String shortCardNumber) {
        this.shortCardNumber = shortCardNumber;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

}
