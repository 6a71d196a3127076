/*
 * Holds one wallet's figures: walletCode links it to the wallet, balance is the amount as an exact
 * decimal, and expirations breaks out the portions due to lapse.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * The balance of one wallet, with the parts of it that expire and when.
 */
public class Balance implements Serializable {

    private static final long serialVersionUID = 1L;
    private Integer walletCode;
    private String name;
    /**
     * BigDecimal.equals also compares scale, so 5.0 and 5.00 are not equal; use compareTo when
     * comparing balances.
     */
    private BigDecimal balance;
    private List<Expiration> expirations;

    public Integer getWalletCode() {
        return walletCode;
    }

    public void setWalletCode(Integer walletCode) {
        this.walletCode = walletCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public List<Expiration> getExpirations() {
        return expirations;
    }

    public void setExpirations(List<Expiration> expirations) {
        this.expirations = expirations;
    }

}
