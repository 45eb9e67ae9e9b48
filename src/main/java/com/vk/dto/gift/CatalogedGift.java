package com.vk.dto.gift;

import org.json.JSONObject;

/** A gift of a catalog, with its price (in the account's balance units). */
public class CatalogedGift {

    /** A gift: its id and title. */
    public static class Gift {
        public final int id;
        public final String title;

        Gift(JSONObject json) {
            id = json.optInt("id");
            title = json.optString("title");
        }
    }

    public final Gift gift;
    public final int price;

    public CatalogedGift(JSONObject json) {
        gift = new Gift(json.optJSONObject("gift"));
        price = json.optInt("price");
    }
}
