package com.vk.dto.newsfeed.entries;

/** A block of the feed drawn by a web page (its url); it handles its own taps. */
public class Html5Entry extends NewsEntry {

    public static final int TYPE = 29;

    public final String url;

    public Html5Entry(String url) {
        this.url = url;
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
