/*
 * Bundles the card's transactions with the wallets named in them, as two separate lists that this
 * class neither links nor checks against each other.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * The card's transactions, with the wallets their details refer to.
 */
public class TransactionHistory implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Both getters return the stored lists themselves, not copies.
     */
    private List<TransactionWallet> wallets;
    private List<Transaction> transactions;

    public List<TransactionWallet> getWallets() {
        return wallets;
    }

    public void setWallets(List<TransactionWallet> wallets) {
        this.wallets = wallets;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
    }

}
