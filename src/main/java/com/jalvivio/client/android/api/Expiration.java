/*
 * Pairs a date with the exact decimal amount due to expire on it; both stay null until set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

/**
 * An amount of a wallet's balance that expires on expirationDate.
 */
public class Expiration implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * java.sql.Date holds a day only. The getter returns the mutable stored object, not a copy.
     */
    private Date expirationDate;
    private BigDecimal amount;

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

}
