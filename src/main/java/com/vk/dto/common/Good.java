package com.vk.dto.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import shared.models.fave.items.Favable;

/** A good of a market: what it is, its price and, in a cart, how many of it. */
public class Good implements Parcelable, Favable {

    public int id;
    public int owner_id;
    public String title;
    public long price;
    public String price_currency_name;
    public int quantity;
    public String imageUrl;
    /** The chosen values of the good's properties (size, colour ...); null when it has none. */
    public List<PropertyValue> propertyValues;
    /** 0 when the good can be bought; else it is unavailable (sold out, removed ...). */
    public int availability;

    public Good() {
    }

    /** A good as the API gives it: id, owner_id, title, price, currency, quantity, image, availability, properties. */
    public Good(JSONObject json) {
        id = json.optInt("id");
        owner_id = json.optInt("owner_id");
        title = json.optString("title");
        price = json.optLong("price");
        price_currency_name = json.optString("currency");
        quantity = json.optInt("quantity");
        imageUrl = json.optString("image", null);
        availability = json.optInt("availability");
        JSONArray properties = json.optJSONArray("properties");
        if (properties != null) {
            propertyValues = new ArrayList<>(properties.length());
            for (int i = 0; i < properties.length(); i++) {
                JSONObject property = properties.optJSONObject(i);
                propertyValues.add(new PropertyValue(property.optString("name"), property.optString("value")));
            }
        }
    }

    protected Good(Parcel in) {
        id = in.readInt();
        owner_id = in.readInt();
        title = in.readString();
        price = in.readLong();
        price_currency_name = in.readString();
        quantity = in.readInt();
        imageUrl = in.readString();
        availability = in.readInt();
        int count = in.readInt();
        if (count >= 0) {
            propertyValues = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                propertyValues.add(new PropertyValue(in.readString(), in.readString()));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(owner_id);
        dest.writeString(title);
        dest.writeLong(price);
        dest.writeString(price_currency_name);
        dest.writeInt(quantity);
        dest.writeString(imageUrl);
        dest.writeInt(availability);
        dest.writeInt(propertyValues == null ? -1 : propertyValues.size());
        if (propertyValues != null) {
            for (PropertyValue value : propertyValues) {
                dest.writeString(value.name);
                dest.writeString(value.value);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Good> CREATOR = new Creator<Good>() {
        @Override
        public Good createFromParcel(Parcel in) {
            return new Good(in);
        }

        @Override
        public Good[] newArray(int size) {
            return new Good[size];
        }
    };

    /** A property of a good and the value chosen for it, as "Size" and "M". */
    public static class PropertyValue {
        public final String name;
        public final String value;

        public PropertyValue(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
