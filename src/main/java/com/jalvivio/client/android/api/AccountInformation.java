/*
 * Gathers a guest's account into one object: the username and registration flag, the primary card,
 * the tier as code and label, nested account fields, and balances. The balances are split into one
 * stored-value balance, one charge balance, and lists of point and reward balances. Every field is
 * a reference type with no default, so anything never set stays null, and readers must check each
 * field before use.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * A guest's account as the server reports it: card, tier, balances and account fields.
 * registered is a Boolean, so it is null when the server does not say.
 */
public class AccountInformation implements Serializable {

    private static final long serialVersionUID = 1L;
    private String username;
    private Boolean registered;
    private Card primaryCard;
    private Integer tierCode;
    private String tierLabel;
    private AccountFields fields;
    private Balance storedValueBalance;
    private Balance chargeBalance;
    private List<Balance> pointBalances;
    private List<Balance> rewardBalances;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the Boolean itself, so writing if (info.isRegistered()) throws NullPointerException
     * when it is null. Use Boolean.TRUE.equals(info.isRegistered()) to treat null as false.
     */
    public Boolean isRegistered() {
        return registered;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public Card getPrimaryCard() {
        return primaryCard;
    }

    public void setPrimaryCard(Card primaryCard) {
        this.primaryCard = primaryCard;
    }

    /**
     * Same unboxing rule as isRegistered: assigning the result to an int throws
     * NullPointerException when no tier code was set.
     */
    public Integer getTierCode() {
        return tierCode;
    }

    public void setTierCode(Integer tierCode) {
        this.tierCode = tierCode;
    }

    public String getTierLabel() {
        return tierLabel;
    }

    public void setTierLabel(String tierLabel) {
        this.tierLabel = tierLabel;
    }

    public AccountFields getFields() {
        return fields;
    }

    public void setFields(AccountFields fields) {
        this.fields = fields;
    }

    public Balance getStoredValueBalance() {
        return storedValueBalance;
    }

    public void setStoredValueBalance(Balance storedValueBalance) {
        this.storedValueBalance = storedValueBalance;
    }

    public Balance getChargeBalance() {
        return chargeBalance;
    }

    public void setChargeBalance(Balance chargeBalance) {
        this.chargeBalance = chargeBalance;
    }

    public List<Balance> getPointBalances() {
        return pointBalances;
    }

    public void setPointBalances(List<Balance> pointBalances) {
        this.pointBalances = pointBalances;
    }

    public List<Balance> getRewardBalances() {
        return rewardBalances;
    }

    public void setRewardBalances(List<Balance> rewardBalances) {
        this.rewardBalances = rewardBalances;
    }

}
