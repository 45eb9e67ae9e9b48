package com.vk.im.engine.internal.storage.models;

import com.vk.im.engine.models.Weight;

/** A stored message's place in its dialog's history; the marks tell of messages missing before or after it. */
public class MsgHistoryEntryStorageModel {
    private final int id;
    private final Weight weight;
    private final boolean beforeMark;
    private final boolean afterMark;

    public MsgHistoryEntryStorageModel(int id, Weight weight, boolean beforeMark, boolean afterMark) {
        this.id = id;
        this.weight = weight;
        this.beforeMark = beforeMark;
        this.afterMark = afterMark;
    }

    /** The message's local id. */
    public int getId() {
        return id;
    }

    public Weight getWeight() {
        return weight;
    }

    public boolean getBeforeMark() {
        return beforeMark;
    }

    public boolean getAfterMark() {
        return afterMark;
    }
}
