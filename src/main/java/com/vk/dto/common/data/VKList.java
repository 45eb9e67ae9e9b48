package com.vk.dto.common.data;

import java.util.ArrayList;

/** A page of a list that the server gives out in pages: its items and the cursor of the next page. */
public class VKList<T> extends ArrayList<T> {

    private String nextFrom;

    public VKList() {
    }

    /** The cursor to ask for the next page with; null or empty when the list ends here. */
    public String getNextFrom() {
        return nextFrom;
    }

    public void setNextFrom(String nextFrom) {
        this.nextFrom = nextFrom;
    }
}
