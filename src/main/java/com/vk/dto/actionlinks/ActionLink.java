package com.vk.dto.actionlinks;

import org.json.JSONObject;

/** A link a video offers (a shop, a site): its address and its text. */
public class ActionLink {

    private final String link;
    private final String text;

    public ActionLink(JSONObject json) {
        link = json.optString("url");
        text = json.optString("text");
    }

    public String getLink() {
        return link;
    }

    public String getText() {
        return text;
    }
}
