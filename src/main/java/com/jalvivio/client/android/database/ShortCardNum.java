package com.jalvivio.client.android.database;

import java.util.Date;

/**
 * A row of the short_card_num table: the short card number a location gave a card at check-in,
 * valid until expirationTime.
 */
public class ShortCardNum {

    public int id;
    public String cardNum;
    public String locationCode;
    public String shortCardNum;
    public Date expirationTime;

    public ShortCardNum(int id, String cardNum, String locationCode, String shortCardNum, Date expirationTime) {
        this.id = id;
        this.cardNum = cardNum;
        this.locationCode = locationCode;
        this.shortCardNum = shortCardNum;
        this.expirationTime = expirationTime;
    }

}
