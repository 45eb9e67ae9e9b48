/*
 * Keeps flags as bits of one int; setFlag sets or clears them and isSet tests them.
 */
package com.vk.dto.newsfeed;

/** A set of bit flags. */
public class Flags {

    private int value;

    public void setFlag(int flag, boolean on) {
        value = on ? value | flag : value & ~flag;
    }

    public boolean isSet(int flag) {
        return (value & flag) != 0;
    }
}
