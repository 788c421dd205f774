/*
 * Represents one line of a quotation. fromJson reads the line's ids and quantity and fills a new
 * Product from the same flat JSON object, and listFromJson applies it to each array element. The
 * item travels as a Parcelable, with the nested Product written first and read back first.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotationItem implements Parcelable {

    /**
     * Always set by fromJson, but null for an item made with the no-argument constructor.
     */
    public Product product;
    public int itemId;
    public String uuid;
    public int quotationId;
    public int productId;
    public int quantity;

    public QuotationItem(){

    }

    public QuotationItem(Parcel in){
        // The Product is read first because writeToParcel writes it first; the reads that follow
        // must keep the same order.
        product = in.readParcelable(Product.class.getClassLoader());
        itemId = in.readInt();
        uuid = in.readString();
        quotationId = in.readInt();
        productId = in.readInt();
        quantity = in.readInt();
    }

    /**
     * Returns null for a null object. The "id" key is the line's id (itemId); the "product" key is
     * the product id (productId and product.productId).
     */
    public static QuotationItem fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }

        QuotationItem obj = new QuotationItem();
        obj.itemId = jsonObject.optInt("id");
        obj.uuid = jsonObject.optString("uuid");
        obj.quotationId = jsonObject.optInt("quotation");
        obj.productId = jsonObject.optInt("product");
        obj.quantity = jsonObject.optInt("quantity");

        // Product fields come from the same object as the line fields: "detail" feeds description,
        // "price" is kept as a string and "category" as an int id.
        obj.product = new Product();
        obj.product.productId = jsonObject.optInt("product");
        obj.product.code = jsonObject.optString("code");
        obj.product.name = jsonObject.optString("name");
        obj.product.description = jsonObject.optString("detail");
        obj.product.price = jsonObject.optString("price");
        obj.product.category = jsonObject.optInt("category");

        // The image is set only when "image" is present and not JSON null; otherwise product.image
        // keeps whatever Product's constructor left.
        if(!jsonObject.isNull("image")) {
            obj.product.image = Image.fromJson(jsonObject.optJSONObject("image"));
        }

        if(!jsonObject.isNull("gallery")) {
            // The gallery is parsed by Banner.fromJsonArray only when "gallery" is present and not
            // JSON null.
            obj.product.gallery = Banner.fromJsonArray(jsonObject.optJSONArray("gallery"));
        }
        obj.product.fitImage = jsonObject.optInt("fit_image");

        obj.product.weight = jsonObject.optInt("weight");

        return obj;
    }

    /**
     * A null array gives an empty list, and non-object elements are dropped because fromJson
     * returns null for them.
     */
    public static List<QuotationItem> listFromJson(JSONArray jsonArray){
        if(jsonArray == null){
            return new ArrayList<>();
        }

        List<QuotationItem> quotationItemList = new ArrayList<>();
        QuotationItem temp;

        for(int i=0; i<jsonArray.length(); i++){
            temp = QuotationItem.fromJson(jsonArray.optJSONObject(i));
            if(temp != null){
                quotationItemList.add(temp);
            }
        }

        return quotationItemList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (product, itemId, uuid, quotationId, productId, quantity) is the order
        // the Parcel constructor reads back.
        dest.writeParcelable(product, flags);
        dest.writeInt(itemId);
        dest.writeString(uuid);
        dest.writeInt(quotationId);
        dest.writeInt(productId);
        dest.writeInt(quantity);
    }

    public static final Creator<QuotationItem> CREATOR = new Creator<QuotationItem>() {
        @Override
        public QuotationItem createFromParcel(Parcel in) {
            return new QuotationItem(in);
        }

        @Override
        public QuotationItem[] newArray(int size) {
            return new QuotationItem[size];
        }
    };
}
