package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A wallet named in a transaction history; scale is the number of decimal places of its amounts.
 */
public class TransactionWallet implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private int scale;
    private Integer walletCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public Integer getWalletCode() {
        return walletCode;
    }

    public void setWalletCode(Integer walletCode) {
        this.walletCode = walletCode;
    }

}
