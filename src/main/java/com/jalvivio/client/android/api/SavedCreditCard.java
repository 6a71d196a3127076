/*
 * Describes a stored card for display and payment: its type, holder name, last four digits, expiry
 * month and year, and the code used to refer to it. No field is checked or derived from another.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * The tokenized credit card saved for the account. Only the last four digits of the number are
 * known; savedCardCode identifies it in payment requests.
 */
public class SavedCreditCard implements Serializable {

    private static final long serialVersionUID = 1L;
    private String cardType;
    private String cardholderName;
    /**
     * Stored as a string, so leading zeros are kept; stored as a number, 0123 would become 123.
     */
    private String lastFour;
    /**
     * Month and year are separate boxed integers with no range check. Both are null until set, and
     * unboxing null throws NullPointerException.
     */
    private Integer expirationMonth;
    private Integer expirationYear;
    private String savedCardCode;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public Integer getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(Integer expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public Integer getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(Integer expirationYear) {
        this.expirationYear = expirationYear;
    }

    public String getSavedCardCode() {
        return savedCardCode;
    }

    public void setSavedCardCode(String savedCardCode) {
        this.savedCardCode = savedCardCode;
    }

}
