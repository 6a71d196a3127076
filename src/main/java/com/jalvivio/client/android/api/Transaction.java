/*
 * Records one history entry: whether it was authorized, when and where it happened (store,
 * terminal, operator), its point-of-sale and processor identifiers, its type, and a list of
 * per-wallet details. The flags and ids are primitives while the rest are references, so they
 * behave differently when never set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * One transaction of the card's history, with its per-wallet details.
 */
public class Transaction implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Primitive fields default to false or 0, so authorized, guestType, operatorId or
     * transactionId left unset hold the same value as one explicitly set to false or 0.
     */
    private boolean authorized;
    /**
     * Kept as unparsed text; nothing here turns it into a date or checks its format.
     */
    private String dateTime;
    private boolean guestType;
    private int operatorId;
    private String posTransactionNumber;
    private String pxAuthCode;
    private String sender;
    private String storeMerchant;
    private String storeName;
    private String storeNumber;
    private String terminalId;
    private int transactionId;
    private String transactionType;
    /**
     * Null until set. The getter returns the stored list itself, so edits by the caller change
     * this transaction.
     */
    private List<TransactionDetail> details;

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setGuestType(boolean guestType) {
        this.guestType = guestType;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public void setPosTransactionNumber(String posTransactionNumber) {
        this.posTransactionNumber = posTransactionNumber;
    }

    public void setPxAuthCode(String pxAuthCode) {
        this.pxAuthCode = pxAuthCode;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setStoreMerchant(String storeMerchant) {
        this.storeMerchant = storeMerchant;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setStoreNumber(String storeNumber) {
        this.storeNumber = storeNumber;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public List<TransactionDetail> getDetails() {
        return details;
    }

    public void setDetails(List<TransactionDetail> details) {
        this.details = details;
    }

}
