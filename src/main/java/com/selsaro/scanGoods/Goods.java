/*
 * Name and barcode pair made Parcelable so MainActivity can put a list of them into a dialog's
 * argument Bundle.
 */
package com.selsaro.scanGoods;

import android.os.Parcel;
import android.os.Parcelable;

public class Goods implements Parcelable {
    private String name;
    private String barcode;

    public Goods(String name, String barcode) {
        this.name = name;
        this.barcode = barcode;
    }

    /**
     * Reads in the same order writeToParcel writes, name then barcode; changing one order without
     * the other swaps the two fields.
     */
    protected Goods(Parcel in) {
        name = in.readString();
        barcode = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getBarcode() {
        return barcode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(barcode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel uses this to rebuild single Goods objects and arrays of them, for example when the
     * dialog reads its Bundle.
     */
    public static final Creator<Goods> CREATOR = new Creator<Goods>() {
        @Override
        public Goods createFromParcel(Parcel in) {
            return new Goods(in);
        }

        @Override
        public Goods[] newArray(int size) {
            return new Goods[size];
        }
    };
}
