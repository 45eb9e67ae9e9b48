package com.vk.dto.narratives;

import shared.models.fave.items.Favable;

/** A narrative: a set of stories kept under a title. One that its owner deleted or hid is not available. */
public class Narrative implements Favable {

    public final int ownerId;
    public final int id;
    public final String title;
    private final boolean available;

    public Narrative(int ownerId, int id, String title, boolean available) {
        this.ownerId = ownerId;
        this.id = id;
        this.title = title;
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
