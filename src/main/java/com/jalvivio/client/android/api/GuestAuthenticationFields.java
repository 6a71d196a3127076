package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * The fields a guest signs in with: username and password, or a printed card number with
 * its registration code. Fields left null are not sent.
 */
public class GuestAuthenticationFields implements Serializable {

    private static final long serialVersionUID = 1L;
    private String username;
    private String password;
    private String printedCardNumber;
    private String registrationCode;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrintedCardNumber() {
        return printedCardNumber;
    }

    public void setPrintedCardNumber(String printedCardNumber) {
        this.printedCardNumber = printedCardNumber;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

}
