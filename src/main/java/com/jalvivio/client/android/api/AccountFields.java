/*
 * Holds the account-level data of a card as plain fields with getters and setters and no checks or
 * defaults. Each field stays null until set, and each getter hands back exactly what its setter
 * stored.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * Account-level fields of a card, read and written by AccountFieldsJSON.
 */
public class AccountFields implements Serializable {

    private static final long serialVersionUID = 1L;
    private String customerNumber;
    private String enrollDate;
    /**
     * Both list getters return the stored list itself, not a copy, so a caller that adds or
     * removes entries changes this object.
     */
    private List<Perk> perks;
    private List<ExternalAccount> externalAccounts;

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getEnrollDate() {
        return enrollDate;
    }

    public void setEnrollDate(String enrollDate) {
        this.enrollDate = enrollDate;
    }

    public List<Perk> getPerks() {
        return perks;
    }

    public void setPerks(List<Perk> perks) {
        this.perks = perks;
    }

    public List<ExternalAccount> getExternalAccounts() {
        return externalAccounts;
    }

    public void setExternalAccounts(List<ExternalAccount> externalAccounts) {
        this.externalAccounts = externalAccounts;
    }

}
