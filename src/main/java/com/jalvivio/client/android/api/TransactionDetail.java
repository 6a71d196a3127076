/*
 * A serializable value holder for one transaction's accrued, redeemed and balance amounts, kept as
 * BigDecimal, plus an Integer wallet code. Every field starts null and is filled only through its
 * setter.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.math.BigDecimal;

public class TransactionDetail implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
     * value stays the same.
     */
    private static final long serialVersionUID = -8493952759039503420L;
    private BigDecimal accrued;
    private BigDecimal balance;
    private BigDecimal redeemed;
    private Integer walletCode;

    public BigDecimal getAccrued() {
        return accrued;
    }

    public void setAccrued(BigDecimal accrued) {
        this.accrued = accrued;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getRedeemed() {
        return redeemed;
    }

    public void setRedeemed(BigDecimal redeemed) {
        this.redeemed = redeemed;
    }

    public Integer getWalletCode() {
        return walletCode;
    }

    public void setWalletCode(Integer walletCode) {
        this.walletCode = walletCode;
    }

}
