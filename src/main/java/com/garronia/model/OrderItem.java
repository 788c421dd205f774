package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A line of an order. Like QuotationItem, the flat item JSON carries both the line fields
 * (quantity, price, stock) and the product fields, so a partial Product is built from the same object.
 */
public class OrderItem implements Parcelable {
    public Product product;
    public int quantity;
    public int stock;
    public String price;

    public OrderItem() {
    }

    public OrderItem(Parcel in) {
        product = in.readParcelable(Product.class.getClassLoader());
        quantity = in.readInt();
        stock = in.readInt();
        price = in.readString();
    }

    /**
     * Returns null for a null object.
     */
    public static OrderItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        OrderItem item = new OrderItem();
        item.quantity = json.optInt("quantity");
        item.stock = json.optInt("stock");
        item.price = json.optString("price");

        item.product = new Product();
        item.product.productId = json.optInt("product");
        item.product.code = json.optString("code");
        item.product.name = json.optString("name");
        item.product.description = json.optString("detail");
        item.product.price = json.optString("price");
        item.product.category = json.optInt("category");
        item.product.image = Image.fromJson(json.optJSONObject("image"));
        item.product.fitImage = json.optInt("fit_image");
        item.product.weight = json.optInt("weight");
        return item;
    }

    /**
     * Never returns null (an ArrayList, so it can go into an Intent); non-object entries are dropped.
     */
    public static List<OrderItem> fromJsonArray(JSONArray jsonArray) {
        ArrayList<OrderItem> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            OrderItem item = fromJson(jsonArray.optJSONObject(i));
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
        dest.writeParcelable(product, flags);
        dest.writeInt(quantity);
        dest.writeInt(stock);
        dest.writeString(price);
    }

    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel in) {
            return new OrderItem(in);
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };
}
