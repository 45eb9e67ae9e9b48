package com.vk.dto.discover;

import com.vk.dto.newsfeed.entries.NewsEntry;

/** An item of the discover feed: the entry it shows. */
public class DiscoverItem {

    private NewsEntry entry;

    public DiscoverItem(NewsEntry entry) {
        this.entry = entry;
    }

    public NewsEntry getEntry() {
        return entry;
    }

    public void setEntry(NewsEntry entry) {
        this.entry = entry;
    }
}
