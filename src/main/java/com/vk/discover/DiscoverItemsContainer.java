package com.vk.discover;

import com.vk.dto.discover.DiscoverItem;
import com.vk.dto.newsfeed.entries.NewsEntry;

import java.util.ArrayList;
import java.util.List;

/** The items of the discover feed loaded so far, its title, where the next page starts and the current item. */
public class DiscoverItemsContainer {

    private final Info info = new Info();
    private final List<DiscoverItem> items = new ArrayList<>();

    public Info getInfo() {
        return info;
    }

    public List<DiscoverItem> getItems() {
        return items;
    }

    /** Puts [entry] in place of the item's entry that is the same entry (an updated copy). */
    public void update(NewsEntry entry) {
        for (DiscoverItem item : items) {
            if (entry.equals(item.getEntry())) {
                item.setEntry(entry);
            }
        }
    }

    public void clear() {
        items.clear();
        info.current = null;
        info.nextFrom = null;
    }

    /** Takes the title (when it has one) and the next page's start from the page [other]. */
    public void merge(DiscoverItemsContainer other) {
        if (other.info.title != null && !other.info.title.isEmpty()) {
            info.title = other.info.title;
        }
        info.nextFrom = other.info.nextFrom;
    }

    /** Adds [newItems]; the entries they show, to append to the list. */
    public List<NewsEntry> addItems(List<DiscoverItem> newItems) {
        List<NewsEntry> entries = new ArrayList<>();
        for (DiscoverItem item : newItems) {
            items.add(item);
            if (item.getEntry() != null) {
                entries.add(item.getEntry());
            }
        }
        return entries;
    }

    public static class Info {
        private DiscoverItem current;
        private String title;
        private String nextFrom;

        public DiscoverItem getCurrent() {
            return current;
        }

        public void setCurrent(DiscoverItem current) {
            this.current = current;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getNextFrom() {
            return nextFrom;
        }

        public void setNextFrom(String nextFrom) {
            this.nextFrom = nextFrom;
        }
    }
}
