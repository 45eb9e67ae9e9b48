package com.vk.dto.group;

/** A community: its id and name. */
public class Group {

    public int id;
    public String name;

    public Group() {
    }
}
