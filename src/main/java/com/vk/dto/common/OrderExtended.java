/*
 * Builds a market order either from an API object or from a Parcel. Each element of the items
 * array becomes a Good. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.vk.dto.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A market order: its number, group, status, delivery, total and the goods ordered. */
public class OrderExtended implements Parcelable {

    public final int id;
    public final int groupId;
    public final String status;
    public final String delivery;
    public final long totalPrice;
    public final String currencyName;
    public final List<Good> goods = new ArrayList<>();

    /** An order as the API gives it: id, group_id, status, delivery, total_price, currency, items (goods). */
    public OrderExtended(JSONObject json) {
        id = json.optInt("id");
        groupId = json.optInt("group_id");
        // optString gives an empty string, not null, for a missing status, delivery or currency.
        // Missing numbers read as 0.
        status = json.optString("status");
        delivery = json.optString("delivery");
        totalPrice = json.optLong("total_price");
        currencyName = json.optString("currency");
        JSONArray items = json.optJSONArray("items");
        // The null check in the loop condition makes a missing items array give an empty goods
        // list.
        for (int i = 0; items != null && i < items.length(); i++) {
            goods.add(new Good(items.optJSONObject(i)));
        }
    }

    protected OrderExtended(Parcel in) {
        id = in.readInt();
        groupId = in.readInt();
        status = in.readString();
        delivery = in.readString();
        totalPrice = in.readLong();
        currencyName = in.readString();
        // Fills the final, still empty list. It reads the count that writeTypedList wrote, then
        // each good through Good.CREATOR, which must read the fields in the order
        // Good.writeToParcel writes them.
        in.readTypedList(goods, Good.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(groupId);
        dest.writeString(status);
        dest.writeString(delivery);
        dest.writeLong(totalPrice);
        dest.writeString(currencyName);
        // Each good writes its property values after a count, with -1 for none, so a null list is
        // still null after the trip.
        dest.writeTypedList(goods);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderExtended> CREATOR = new Creator<OrderExtended>() {
        @Override
        public OrderExtended createFromParcel(Parcel in) {
            return new OrderExtended(in);
        }

        @Override
        public OrderExtended[] newArray(int size) {
            return new OrderExtended[size];
        }
    };
}
