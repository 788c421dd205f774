/*
 * Parses cart lines from JSON and carries them between components as a Parcelable, with the line's
 * Product nested inside the parcel. fromJsonArray hands each entry to fromJson. A line built by
 * fromJson never has a null product, and its productUuid is copied from that product's uuid.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A line of the cart: its own uuid, the quantity, and the product it holds (nested "product"
 * object, whose uuid is kept as productUuid).
 */
public class CartItem implements Parcelable {
    public String uuid;
    public String productUuid;
    public int quantity;
    public Product product;

    public CartItem() {
    }

    public CartItem(Parcel in) {
        uuid = in.readString();
        productUuid = in.readString();
        quantity = in.readInt();
        // The nested Product is read with Product's class loader so its Parcelable can be
        // resolved. It comes after quantity because writeToParcel writes it last.
        product = in.readParcelable(Product.class.getClassLoader());
    }

    /**
     * Returns null for a null object.
     */
    public static CartItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CartItem item = new CartItem();
        item.uuid = json.optString("uuid");
        item.quantity = json.optInt("quantity");
        item.product = Product.fromJson(json.optJSONObject("product"));
        // With no "product" object in the JSON, the line still gets an empty Product, so reading
        // its uuid below cannot hit a null reference.
        if (item.product == null) {
            item.product = new Product();
        }
        // Copied once at parse time. A later change to product.uuid does not update productUuid.
        item.productUuid = item.product.uuid;
        return item;
    }

    /**
     * Never returns null; entries that are not objects are skipped.
     */
    public static List<CartItem> fromJsonArray(JSONArray jsonArray) {
        List<CartItem> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            CartItem item = fromJson(jsonArray.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(productUuid);
        dest.writeInt(quantity);
        dest.writeParcelable(product, flags);
    }

    public static final Creator<CartItem> CREATOR = new Creator<CartItem>() {
        @Override
        public CartItem createFromParcel(Parcel in) {
            return new CartItem(in);
        }

        @Override
        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };
}
