/*
 * Holds one product's condition text plus its availability form, image references, options and
 * price, and flattens them into an Android Parcel so the whole object can pass between components.
 * writeToParcel emits the fields in a fixed order, and readFromParcel, reached through CREATOR and
 * the private Parcel constructor, reads them back in that same order.
 */
package com.cysavio.meat.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable
{

    private String condition;
    private ProductForm availability;
    private ProductImageRefs image;
    private ProductOptions options;
    private ProductPrice price;

    public Product() {}

    public ProductForm getAvailability() {return availability;}
    public void setAvailability(ProductForm f) {availability = f;}

    public String getCondition() {return condition;}
    public void setCondition(String cond) {condition = cond;}

    public ProductImageRefs getImage() {return image;}
    public void setImage(ProductImageRefs img_refs) {image = img_refs;}

    public ProductOptions getOptions() {return options;}
    public void setOptions(ProductOptions opts) {options = opts;}

    public ProductPrice getPrice() {return price;}
    public void setPrice(ProductPrice price) {this.price = price;}


    /*
     * Implement Parcelable
     */


    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match readFromParcel exactly; a Parcel stores no field names, so
        // swapping two writes makes the reads pick up the wrong objects.
        out.writeString(condition);
        out.writeParcelable(availability, flags);
        out.writeParcelable(image, flags);
        out.writeParcelable(options, flags);
        out.writeParcelable(price, flags);
    }

    public void readFromParcel(Parcel in) {
        condition = in.readString();
        // Each nested read passes that type's own class loader so its CREATOR can be found; a
        // field written as null comes back as null.
        availability = in.readParcelable(ProductForm.class.getClassLoader());
        image = in.readParcelable(ProductImageRefs.class.getClassLoader());
        options = in.readParcelable(ProductOptions.class.getClassLoader());
        price = in.readParcelable(ProductPrice.class.getClassLoader());
    }

    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Private, so parceled instances are built only through CREATOR, which delegates to
     * readFromParcel.
     */
    private Product(Parcel in) {
        readFromParcel(in);
    }

}
