/*
 * Holds a message carried inside another, with its own sender, time, text, attachments and further
 * nested messages. Each one starts as FWD, and markReply turns it into REPLY. This constructor and
 * MsgFromUser.setReply both call markReply on the message they take as reply, so the holder sets
 * the type, not the nested message.
 */
package com.vk.im.engine.models.messages;

import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.attaches.Attach;

import java.util.List;

/** A message inside another: forwarded with it, or the one it replies to. */
public class NestedMsg implements WithUserContent {
    public enum Type {
        FWD,
        REPLY
    }

    private final Member from;
    private final long time;
    private final String body;
    private final List<Attach> attachList;
    private final List<NestedMsg> fwd;
    private final NestedMsg reply;
    /**
     * The only mutable field, because the holder changes it after construction.
     */
    private Type type = Type.FWD;

    public NestedMsg(Member from, long time, String body, List<Attach> attachList, List<NestedMsg> fwd, NestedMsg reply) {
        this.from = from;
        this.time = time;
        this.body = body;
        this.attachList = attachList;
        this.fwd = fwd;
        this.reply = reply;
        markReply(reply);
    }

    /** Forwarded, unless it is the message another replies to. */
    public Type nestedType() {
        return type;
    }

    static void markReply(NestedMsg reply) {
        if (reply != null) {
            reply.type = Type.REPLY;
        }
    }

    /** Written by the profile [id] of [type]. */
    public boolean isFrom(MemberType type, int id) {
        // A group sender's member id is the negated group id, so GROUP with id 5 matches a from id
        // of -5. Any type other than USER or GROUP gives false.
        return type == MemberType.USER ? from.getId() == id : type == MemberType.GROUP && from.getId() == -id;
    }

    @Override
    public Member getFrom() {
        return from;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public List<Attach> getAttachList() {
        return attachList;
    }

    @Override
    public List<NestedMsg> getFwd() {
        return fwd;
    }

    @Override
    public NestedMsg getReply() {
        return reply;
    }
}
