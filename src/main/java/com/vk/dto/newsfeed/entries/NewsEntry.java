package com.vk.dto.newsfeed.entries;

import org.json.JSONObject;

/** An entry of a news list: a post, a bookmark, an html5 block. */
public abstract class NewsEntry {

    /** An entry the moderators have blocked: it shows, but opens nothing. */
    protected boolean blocked;

    public abstract int getType();

    public boolean isBlocked() {
        return blocked;
    }

    /** The entry the API gives as {type, ...}: a post; null for a kind this app does not show. */
    public static NewsEntry fromJson(JSONObject o) {
        return "post".equals(o.optString("type", "post")) ? Post.fromJson(o) : null;
    }
}
