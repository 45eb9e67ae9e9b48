/*
 * The shared view of written content that MsgFromUser and NestedMsg both implement, so callers can
 * treat a message and its nested ones alike. Only the getters are abstract. The default helpers
 * build on them, and forEachForward and forEachReply let Kotlin lambdas visit the forwards and the
 * reply.
 */
package com.vk.im.engine.models.messages;

import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.attaches.Attach;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** What a user wrote: the text, the attachments, the forwarded messages and the message replied to. */
public interface WithUserContent {
    Member getFrom();

    long getTime();

    String getBody();

    List<Attach> getAttachList();

    List<NestedMsg> getFwd();

    /** The message replied to, or null. */
    NestedMsg getReply();

    default boolean hasBody() {
        // Needs a non-null body, as MsgFromUser's empty-string default gives.
        return !getBody().isEmpty();
    }

    default boolean hasAttaches() {
        return !getAttachList().isEmpty();
    }

    /**
     * Because isInstance is used, subclasses of type match too; the loop stops at the first match.
     */
    default boolean hasAttachOfType(Class<?> type) {
        for (Attach attach : getAttachList()) {
            if (type.isInstance(attach)) {
                return true;
            }
        }
        return false;
    }

    default boolean hasForwards() {
        return !getFwd().isEmpty();
    }

    default void forEachForward(Function1<? super NestedMsg, Unit> action) {
        for (NestedMsg msg : getFwd()) {
            action.invoke(msg);
        }
    }

    default boolean hasReply() {
        return getReply() != null;
    }

    default void forEachReply(Function1<? super NestedMsg, Unit> action) {
        // Does nothing without a reply, so the action runs at most once.
        if (getReply() != null) {
            action.invoke(getReply());
        }
    }
}
