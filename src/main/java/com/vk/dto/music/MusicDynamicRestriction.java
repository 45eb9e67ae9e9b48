package com.vk.dto.music;

import org.json.JSONObject;

/** The popup the server gives for a restricted track: its title, text, icon and one button. */
public class MusicDynamicRestriction {

    private final String title;
    private final String text;
    private final String iconUrl;
    private final String buttonText;
    private final String buttonUrl;

    public MusicDynamicRestriction(JSONObject o) {
        title = o.optString("title");
        text = o.optString("text", null);
        iconUrl = o.optString("icon", null);
        JSONObject button = o.optJSONObject("button");
        buttonText = button == null ? "" : button.optString("title");
        buttonUrl = button == null ? null : button.optString("url", null);
    }

    public String getTitle() {
        return title;
    }

    /** The button's text. */
    public String t1() {
        return buttonText;
    }

    /** The link the button opens, or null. */
    public String v1() {
        return buttonUrl;
    }

    /** The popup's text, or null. */
    public String w1() {
        return text;
    }

    /** The icon's URL, or null. */
    public String x1() {
        return iconUrl;
    }
}
