/*
 * Plain stand-in for the RedLaser barcode SDK class BarcodeResult (com.ebay.redlasersdk), written for this
 * project; not the real SDK, which is not available here. No scanner runs here, so no result
 * is ever produced by it.
 */
package com.ebay.redlasersdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BarcodeResult implements Parcelable {

    public String barcodeString;

    public BarcodeResult(String barcodeString) {
        this.barcodeString = barcodeString;
    }

    /**
     * The add-on code (EAN-2/EAN-5) scanned together with this one, or null. The stand-in keeps
     * no link between results, so there is none.
     */
    public BarcodeResult getAssociatedBarcode(ArrayList<BarcodeResult> results) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(barcodeString);
    }

    public static final Parcelable.Creator<BarcodeResult> CREATOR = new Parcelable.Creator<BarcodeResult>() {
        @Override
        public BarcodeResult createFromParcel(Parcel source) {
            return new BarcodeResult(source.readString());
        }

        @Override
        public BarcodeResult[] newArray(int size) {
            return new BarcodeResult[size];
        }
    };
}
