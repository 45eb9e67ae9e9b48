package com.vk.dto.live;

import com.vk.dto.actionlinks.ActionLink;
import com.vk.dto.user.UserProfile;

import org.json.JSONObject;

/**
 * One event of a live video. Types: 1 a viewer's event, 2 a comment (with a sticker: a flying sticker), 3 a
 * donation message, 5 a gift, 7 a reaction, 8 a notice, 10 and 11 the owner's events, 12 a sticker, 13 an event
 * with the video, 14 a new action link, 15 the action link's state, 16 an information line.
 */
public class LiveEventModel {

    /** A sticker's pictures. */
    public static class Sticker {
        private final String url;

        Sticker(JSONObject json) {
            url = json.optString("url");
        }

        /** The picture [size] pixels wide. */
        public String getImageUrl(int size) {
            return url.replace("{size}", String.valueOf(size));
        }
    }

    public final int ownerId;
    public final int videoId;
    public final int type;
    public final int userId;
    public final int stickerId;
    public final int giftId;
    public final int giftCount;
    public final String message;
    public final String stickerUrl;
    public final Sticker sticker;
    public final ActionLink actionLink;
    /** 1: the action link shows, 0: it hides. */
    public final int actionLinksState;
    /** The sender, once looked up. */
    public UserProfile user;

    public LiveEventModel(JSONObject json, int ownerId, int videoId) {
        this.ownerId = ownerId;
        this.videoId = videoId;
        type = json.optInt("type");
        userId = json.optInt("user_id");
        stickerId = json.optInt("sticker_id");
        giftId = json.optInt("gift_id");
        giftCount = json.optInt("gift_count", 1);
        message = json.optString("message");
        stickerUrl = json.isNull("sticker_url") ? null : json.optString("sticker_url");
        sticker = json.has("sticker") ? new Sticker(json.optJSONObject("sticker")) : null;
        actionLink = json.has("action_link") ? new ActionLink(json.optJSONObject("action_link")) : null;
        actionLinksState = json.optInt("action_links_state");
    }
}
