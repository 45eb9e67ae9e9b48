/*
 * Holds the content that WithUserContent exposes for a message: text, attachments, forwarded
 * messages and the message replied to. Setting the reply also marks that nested message as a
 * reply, so its nestedType reports REPLY. Paired with Msg's ids and state, it is one full message.
 */
package com.vk.im.engine.models.messages;

import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.dialogs.Dialog;

import java.util.ArrayList;
import java.util.List;

/** A message a user or a group wrote. */
public class MsgFromUser extends Msg implements WithUserContent {
    /**
     * Empty by default, not null, so hasBody is false for a message with no text.
     */
    private String body = "";
    private List<Attach> attachList = new ArrayList<>();
    private List<NestedMsg> fwd = new ArrayList<>();
    private NestedMsg reply;

    /** Written in a chat. */
    public boolean isGroupChat() {
        // The comparison is strict, so a dialog id equal to the offset itself does not count as a
        // chat.
        return getDialogId() > Dialog.CHAT_ID_OFFSET;
    }

    @Override
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public List<Attach> getAttachList() {
        return attachList;
    }

    public void setAttachList(List<Attach> attachList) {
        this.attachList = attachList;
    }

    @Override
    public List<NestedMsg> getFwd() {
        return fwd;
    }

    public void setFwd(List<NestedMsg> fwd) {
        this.fwd = fwd;
    }

    @Override
    public NestedMsg getReply() {
        return reply;
    }

    public void setReply(NestedMsg reply) {
        this.reply = reply;
        // Runs after the field is set; a null reply clears the field and marks nothing.
        NestedMsg.markReply(reply);
    }
}
