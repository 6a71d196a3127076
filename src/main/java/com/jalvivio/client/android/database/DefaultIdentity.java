package com.jalvivio.client.android.database;

/**
 * A row of the default_identity table: which identity is used when none is named.
 */
public class DefaultIdentity {

    public int id;
    public String username;
    public String cardNum;

    public DefaultIdentity(int id, String username, String cardNum) {
        this.id = id;
        this.username = username;
        this.cardNum = cardNum;
    }

}
