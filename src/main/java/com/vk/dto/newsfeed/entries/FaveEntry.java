package com.vk.dto.newsfeed.entries;

import shared.models.fave.items.Favable;

/** An entry of the bookmarks list: the thing kept (a post, a good, an article ...). */
public class FaveEntry extends NewsEntry {

    public static final int TYPE = 1;

    private final FaveItem faveItem;

    public FaveEntry(Favable content) {
        faveItem = new FaveItem(content);
    }

    @Override
    public int getType() {
        return TYPE;
    }

    public FaveItem getFaveItem() {
        return faveItem;
    }

    public static class FaveItem {
        private final Favable content;

        FaveItem(Favable content) {
            this.content = content;
        }

        public Favable getContent() {
            return content;
        }
    }
}
