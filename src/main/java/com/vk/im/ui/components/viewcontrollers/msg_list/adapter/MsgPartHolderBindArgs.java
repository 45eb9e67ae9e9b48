package com.vk.im.ui.components.viewcontrollers.msg_list.adapter;

import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.ProfilesSimpleInfo;
import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.engine.models.messages.NestedMsg;
import com.vk.im.ui.stickers.StickerAnimationLoader;
import com.vk.im.ui.views.sticker.StickerAnimationState;

/** What a part of a message is bound to: the message, the nested message the part is in, its attachment and more. */
public class MsgPartHolderBindArgs {
    public Msg msg;
    /** The forwarded or replied message the part belongs to; null for the message's own parts. */
    public NestedMsg nestedMsg;
    public Attach attach;
    public MsgPartHolderBase.Callback callback;
    public ProfilesSimpleInfo profiles;
    public Member currentMember;
    /** The upload of the attachment: [uploadProgress] of [uploadMax] (0: not uploading). */
    public int uploadProgress;
    public int uploadMax;
    /** Written by the signed-in account. */
    public boolean isOutgoing;
    public boolean forceBorder;
    public boolean applyColorFilter;
    public boolean isSelected;
    /** A service message (a note of the dialog's events), not one a member wrote. */
    public boolean isService;
    public StickerAnimationLoader stickerAnimationLoader;
    public StickerAnimationState stickerAnimationState = StickerAnimationState.PLAY;
}
