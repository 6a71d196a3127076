/*
 * Plain stand-in for the Google Analytics SDK v2 class Transaction
 * (com.google.analytics.tracking.android), written for this project; not the real SDK, which is
 * not available here. It only holds the values given to its builders.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

    private final String mTransactionId;
    private final long mTotalCostInMicros;
    private final String mAffiliation;
    private final long mShippingCostInMicros;
    private final long mTotalTaxInMicros;
    private final List<Item> mItems = new ArrayList<Item>();

    private Transaction(Builder builder) {
        mTransactionId = builder.mTransactionId;
        mTotalCostInMicros = builder.mTotalCostInMicros;
        mAffiliation = builder.mAffiliation;
        mShippingCostInMicros = builder.mShippingCostInMicros;
        mTotalTaxInMicros = builder.mTotalTaxInMicros;
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    @Override
    public String toString() {
        return mTransactionId + "/" + mAffiliation + "/" + mTotalCostInMicros + "/" + mShippingCostInMicros
                + "/" + mTotalTaxInMicros + "/" + mItems;
    }

    public static final class Builder {
        private final String mTransactionId;
        private final long mTotalCostInMicros;
        private String mAffiliation;
        private long mShippingCostInMicros;
        private long mTotalTaxInMicros;

        public Builder(String transactionId, long totalCostInMicros) {
            mTransactionId = transactionId;
            mTotalCostInMicros = totalCostInMicros;
        }

        public Builder setAffiliation(String affiliation) {
            mAffiliation = affiliation;
            return this;
        }

        public Builder setShippingCostInMicros(long shippingCostInMicros) {
            mShippingCostInMicros = shippingCostInMicros;
            return this;
        }

        public Builder setTotalTaxInMicros(long totalTaxInMicros) {
            mTotalTaxInMicros = totalTaxInMicros;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }

    public static final class Item {
        private final String mSku;
        private final String mName;
        private final long mPriceInMicros;
        private final long mQuantity;
        private final String mProductCategory;

        private Item(Builder builder) {
            mSku = builder.mSku;
            mName = builder.mName;
            mPriceInMicros = builder.mPriceInMicros;
            mQuantity = builder.mQuantity;
            mProductCategory = builder.mProductCategory;
        }

        @Override
        public String toString() {
            return mSku + "/" + mName + "/" + mPriceInMicros + "/" + mQuantity + "/" + mProductCategory;
        }

        public static final class Builder {
            private final String mSku;
            private final String mName;
            private final long mPriceInMicros;
            private final long mQuantity;
            private String mProductCategory;

            public Builder(String sku, String name, long priceInMicros, long quantity) {
                mSku = sku;
                mName = name;
                mPriceInMicros = priceInMicros;
                mQuantity = quantity;
            }

            public Builder setProductCategory(String productCategory) {
                mProductCategory = productCategory;
                return this;
            }

            public Item build() {
                return new Item(this);
            }
        }
    }
}
