package com.vk.im.engine.models.messages;

import com.vk.bridges.AuthBridge;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.Weight;

/** A message of a dialog: its ids, sender, time (ms), place in the history (weight) and send state. */
public class Msg {
    private int localId;
    private int vkId;
    private int dialogId;
    private Member from = new Member(0);
    private long time;
    private Weight weight = new Weight(0L);
    private MsgSyncState syncState = MsgSyncState.DONE;
    private boolean hasSpaceBefore;
    private boolean hasSpaceAfter;

    /** Not on the server yet. */
    public boolean isLocal() {
        return vkId == 0;
    }

    public boolean isFrom(Member member) {
        return from.equals(member);
    }

    /** Written by another than the signed-in account. */
    public boolean isIncoming() {
        return !AuthBridge.get().isCurrentUser(from.getId());
    }

    /** The id on the server. */
    public int msgId() {
        return vkId;
    }

    /** The member id of the sender. */
    public int senderPeer() {
        return from.getId();
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getVkId() {
        return vkId;
    }

    public void setVkId(int vkId) {
        this.vkId = vkId;
    }

    public int getDialogId() {
        return dialogId;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public Member getFrom() {
        return from;
    }

    public void setFrom(Member from) {
        this.from = from;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Weight getWeight() {
        return weight;
    }

    public void setWeight(Weight weight) {
        this.weight = weight;
    }

    public MsgSyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(MsgSyncState syncState) {
        this.syncState = syncState;
    }

    /** Messages may be missing between this one and the one before it. */
    public boolean getHasSpaceBefore() {
        return hasSpaceBefore;
    }

    public void setHasSpaceBefore(boolean hasSpaceBefore) {
        this.hasSpaceBefore = hasSpaceBefore;
    }

    public boolean getHasSpaceAfter() {
        return hasSpaceAfter;
    }

    public void setHasSpaceAfter(boolean hasSpaceAfter) {
        this.hasSpaceAfter = hasSpaceAfter;
    }
}
