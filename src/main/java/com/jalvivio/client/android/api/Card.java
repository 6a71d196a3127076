package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A card of the account, identified by the number printed on it.
 */
public class Card implements Serializable {

    private static final long serialVersionUID = 1L;
    private String printedCardNumber;

    public String getPrintedCardNumber() {
        return printedCardNumber;
    }

    public void setPrintedCardNumber(String printedCardNumber) {
        this.printedCardNumber = printedCardNumber;
    }

}
