package com.cysavio.meat.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product's "price" object, filled by Gson. Its keys are the ones the product widgets read:
 * listPrice and salePrice, as display strings such as "$4.00".
 */
public class ProductPrice implements Parcelable
{

    private String listPrice;
    private String salePrice;

    public ProductPrice() {}


    /*
     * Implement Parcelable
     */


    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(listPrice);
        out.writeString(salePrice);
    }

    public void readFromParcel(Parcel in) {
        listPrice = in.readString();
        salePrice = in.readString();
    }

    public static final Parcelable.Creator<ProductPrice> CREATOR
            = new Parcelable.Creator<ProductPrice>() {
        public ProductPrice createFromParcel(Parcel in) {
            return new ProductPrice(in);
        }

        public ProductPrice[] newArray(int size) {
            return new ProductPrice[size];
        }
    };

    private ProductPrice(Parcel in) {
        readFromParcel(in);
    }

}
