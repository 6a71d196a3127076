package com.jalvivio.client.android.util;

import java.io.Serializable;

/**
 * The tokens the server issues on sign-in, with the user and card they belong to. expiresIn is in
 * minutes. Serializable because JalvivioAPIImpl keeps one in a field.
 */
public class TokenInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String accessToken;
    private String refreshToken;
    private Integer expiresIn;
    private String username;
    private String printedCardNumber;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Integer expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPrintedCardNumber() {
        return printedCardNumber;
    }

    public void setPrintedCardNumber(String printedCardNumber) {
        this.printedCardNumber = printedCardNumber;
    }

}
