/*
 * Draws one story attachment inside a message bubble, as either an image preview or an
 * expired-story snippet, chosen by canShowPreview. onBind first sets visibility, background and
 * minimum height for the chosen mode. It then binds the content (image, upload progress, expiry
 * info, title and time, or the snippet) and applies color filters last. Upload events and
 * selection changes arrive later through the public overrides and updateColorFilters. Every
 * drawable, filter and view is reached through itemView, so createView must run before any bind or
 * update call.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.vk.core.extensions.hasText
import com.vk.core.extensions.setOnClick
import com.vk.core.extensions.setPaddingOffset
import com.vk.core.network.TimeProvider
import com.vk.core.util.Screen
import com.vk.core.util.getColorCompat
import com.vk.core.util.getDimenFromAttr
import com.vk.core.util.getDrawableCompat
import com.vk.core.util.resolveColor
import com.vk.core.widget.FluidHorizontalLayout
import com.vk.extensions.setLayoutGravity
import com.vk.extensions.setVisible
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.models.users.UserSex
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.drawables.RoundCornerColorDrawable
import com.vk.im.ui.views.FrescoImageView
import com.vk.im.ui.views.MsgImageSelectionColorFilter
import com.vk.im.ui.views.msg.MsgPartExpiredStorySnippet
import kotlin.lazy

class MsgPartStoryHolder : MsgPartBaseStoryHolder() {

    /**
     * Each lazy resource reads getContext(), which dereferences itemView, so it must not be
     * touched before createView. mutate() gives this holder its own drawable state, so color
     * filters set here do not leak to other views using the same resource.
     */
    private val transparentBlackBgLazy = lazy {
        getContext().getDrawable(R.drawable.vkim_msg_part_transparent_black_bg)!!.mutate()
    }

    private val transparentBorderBgLazy = lazy {
        getContext().getDrawable(R.drawable.vkim_msg_part_transparent_border_bg)!!.mutate()
    }

    private val emptyBackgroundLazy = lazy {
        RoundCornerColorDrawable(0, getContext().getDimenFromAttr(R.attr.im_msg_part_story_corner_radius)).mutate()
    }

    /**
     * These are separate instances from the item backgrounds, so the info container never shares a
     * drawable object with itemView's background. updateColorFilters filters both of them.
     */
    private val infoTransparentBlackBgLazy = lazy {
        getContext().getDrawable(R.drawable.vkim_msg_part_transparent_black_bg)!!.mutate()
    }

    private val infoEmptyBackgroundLazy = lazy {
        RoundCornerColorDrawable(0, getContext().getDimenFromAttr(R.attr.im_msg_part_story_corner_radius)).mutate()
    }

    private val ordinalPlaceholderLazy = lazy {
        RoundCornerColorDrawable(getContext().getColorCompat(R.color.vkim_msg_part_placeholder), getContext().getDimenFromAttr(R.attr.im_msg_part_story_corner_radius)).mutate()
    }

    private val oneTimePlaceholderLazy = lazy {
        RoundCornerColorDrawable(Color.BLACK, getContext().getDimenFromAttr(R.attr.im_msg_part_story_corner_radius)).mutate()
    }

    /**
     * Used only by bindBlurredImage. bindImage clears it again.
     */
    private val blurPostProcessorLazy = lazy {
        IterativeBoxBlurPostProcessor(25)
    }

    private val selectionFilterLazy = lazy {
        MsgImageSelectionColorFilter(getContext())
    }

    /**
     * SRC_ATOP tints only the opaque image pixels, keeping the image shape. The selected one-time
     * variant uses the darker black_alpha90 instead of black_alpha75.
     */
    private val oneTimeFilterLazy = lazy {
        PorterDuffColorFilter(getContext().getColorCompat(R.color.black_alpha75), PorterDuff.Mode.SRC_ATOP)
    }

    private val selectionForOneTimeFilterLazy = lazy {
        PorterDuffColorFilter(getContext().getColorCompat(R.color.black_alpha90), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * DST_OVER paints the mask color behind existing content, so it shows only through transparent
     * parts of a background.
     */
    private val transparentSelectionFilterLazy = lazy {
        PorterDuffColorFilter(getContext().getColorCompat(R.color.vkim_msg_part_selection_mask), PorterDuff.Mode.DST_OVER)
    }

    private val transparentBlackBg: Drawable by transparentBlackBgLazy
    private val transparentBorderBg: Drawable by transparentBorderBgLazy
    private val emptyBackground: Drawable by emptyBackgroundLazy
    private val infoTransparentBlackBg: Drawable by infoTransparentBlackBgLazy
    private val infoEmptyBackground: Drawable by infoEmptyBackgroundLazy
    private val ordinalPlaceholder: Drawable by ordinalPlaceholderLazy
    private val oneTimePlaceholder: Drawable by oneTimePlaceholderLazy
    private val blurPostProcessor: IterativeBoxBlurPostProcessor by blurPostProcessorLazy
    private val selectionFilter: MsgImageSelectionColorFilter by selectionFilterLazy
    private val oneTimeFilter: PorterDuffColorFilter by oneTimeFilterLazy
    private val selectionForOneTimeFilter: PorterDuffColorFilter by selectionForOneTimeFilterLazy
    private val transparentSelectionFilter: PorterDuffColorFilter by transparentSelectionFilterLazy

    /**
     * Assigned in createView and findViews. Touching any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemView: FluidHorizontalLayout
    private lateinit var story: FrescoImageView
    private lateinit var oneTimeIcon: ImageView
    private lateinit var storyGradient: ImageView
    private lateinit var storyTitle: TextView
    private lateinit var storyInfoContainer: View
    private lateinit var storyInfoIcon: View
    private lateinit var storyInfoText: TextView
    private lateinit var uploadVc: UploadVc
    private lateinit var time: TextView

    private lateinit var expiredStoryView: MsgPartExpiredStorySnippet

    override fun getContext(): Context {
        return itemView.context
    }

    /**
     * Click handlers read msg, nestedMsg and attach when the click happens, so they act on
     * whatever is bound at that moment. A click with nothing bound would throw on the !!.
     */
    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        itemView = inflater.inflate(R.layout.vkim_msg_part_story, parent, false) as FluidHorizontalLayout

        findViews()

        story.setOnClick {
            callback?.onStoryClick(msg!!, nestedMsg, attach!!)
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        story.setOnLongClickListener {
            callback?.onStoryLongClick(msg!!, nestedMsg, attach!!)
            true
        }

        // Looked up outside findViews, but setControlsVisible needs it on every bind.
        time = itemView.findViewById(R.id.time)

        return itemView
    }

    /**
     * Returns the layout only for the attachment currently bound. It gives null for any other
     * localId or when nothing is bound.
     */
    override fun getLayoutByLocalId(localId: Int): FluidHorizontalLayout? {
        return attach?.takeIf { it.localId == localId }?.let { itemView }
    }

    /**
     * Color filters are applied last because they target itemView.background and
     * storyInfoContainer.background. updateBackground and bindStoryInfo have just replaced those,
     * and a filter set earlier would be lost with the old drawable.
     */
    override fun onBind(args: MsgPartHolderBindArgs) {
        super.onBind(args)

        val showStoryPreview = canShowPreview(args)
        setControlsVisible(showStoryPreview)
        updateBackground(args, showStoryPreview)
        updateHeight(args, showStoryPreview)
        if (showStoryPreview) {
            if (attach?.isOneTime == true) {
                bindBlurredImage(args)
            } else {
                bindImage(args)
            }
            // The preview path assumes an attachment is bound.
            bindUploadProgress(attach!!, args)
            bindStoryInfo(args)
            bindTitle(args)
            bindTime(args, time)
        } else {
            bindExpiredSnippet(args)
            updateExpiredSnippet(args)
        }
        updateColorFilters(args.isSelected)
    }

    /**
     * Upload events are keyed by localId, and UploadVc decides whether they match the story it
     * holds.
     */
    override fun updateUploadProgress(localId: Int, progress: Int, max: Int) {
        uploadVc.updateProgress(localId, progress, max)
    }

    override fun setUploadError(localId: Int) {
        uploadVc.setError(localId)
    }

    override fun setUploadState(localId: Int) {
        uploadVc.setState(localId)
    }

    /**
     * Example: another member's one-time story while selected gets black_alpha90, and unselected
     * gets black_alpha75. Your own one-time story is treated like an ordinary one: selectionFilter
     * when selected, otherwise no filter. Without currentArgs the story counts as not yours.
     * itemView.background is null in preview mode, hence the safe call.
     */
    fun updateColorFilters(isSelected: Boolean) {
        // One-time stories of other members stay dimmed
        val ownStory = currentArgs?.currentMember?.hasId(attach!!.ownerId) ?: false
        val isOneTime = attach?.isOneTime == true && !ownStory
        var filter = when {
            isOneTime && isSelected -> selectionForOneTimeFilter
            isOneTime -> oneTimeFilter
            isSelected -> selectionFilter
            else -> null
        }
        val bgFilter = if (isSelected) transparentSelectionFilter else null
        itemView.background?.colorFilter = bgFilter
        storyInfoContainer.background.colorFilter = bgFilter
        story.colorFilter = filter
    }

    /**
     * Outgoing bubbles use the alternate service-text color, so text contrasts with the outgoing
     * background.
     */
    private fun getTextColor(args: MsgPartHolderBindArgs): Int {
        val ctx = itemView.context
        return if (args.isOutgoing) {
            ctx.resolveColor(R.attr.im_service_message_text_alternate)
        } else {
            ctx.resolveColor(R.attr.im_service_message_text)
        }
    }

    /**
     * One-time stories get the bomb icon and others the story icon. Icon and text share the color
     * from getTextColor.
     */
    private fun bindExpiredSnippet(args: MsgPartHolderBindArgs) {
        val color = getTextColor(args)
        val fromName = getOwnerName(args, UserNameCase.GEN)
        expiredStoryView.setText(buildStoryTitle(args, fromName, color))
        expiredStoryView.setTextColor(color)
        val iconId = if (attach?.isOneTime == true) R.drawable.ic_bomb_outline_28 else R.drawable.ic_story_outline_28
        val icon = getContext().getDrawableCompat(iconId)!!
        expiredStoryView.setIcon(icon)
        expiredStoryView.setIconTint(color)
    }

    /**
     * Example: someone else replies with text to your story. isOwner is true, isGroup is true and
     * isNotRespond is false, so the sender's response text is shown. If you sent it, or the story
     * came alone, it reads as your story. Stories owned by others show the author via
     * formatStoryAuthor.
     */
    private fun buildStoryTitle(args: MsgPartHolderBindArgs, from: String, @ColorInt color: Int): CharSequence {
        val currentMember = args.currentMember
        val isOwner = currentMember.hasId(attach!!.ownerId)
        val isGroup = isGroupMessage(args)
        val isNotRespond = isFromCurrentMember(args)
        return when {
            isOwner && (!isGroup || isNotRespond) -> {
                getContext().getString(R.string.vkim_your_story)
            }
            isOwner -> {
                getResponseText(args)
            }
            else -> {
                formatStoryAuthor(from, color)
            }
        }
    }

    private fun isFromCurrentMember(args: MsgPartHolderBindArgs): Boolean {
        return args.msg.isFrom(args.currentMember)
    }

    /**
     * Casts to MsgFromUser, so other message types throw here. "Group" means the story comes with
     * body text or at least one more attachment.
     */
    private fun isGroupMessage(args: MsgPartHolderBindArgs): Boolean {
        val msg = args.msg as MsgFromUser
        return msg.body.hasText() || msg.attachList.size > 1
    }

    /**
     * The info container appears only when the preview is still shown but the story has expired.
     * setControlsVisible hid it earlier in the same bind.
     */
    private fun bindStoryInfo(args: MsgPartHolderBindArgs) {
        val isExpired = isStoryExpired(args)
        storyInfoContainer.setVisible(isExpired)
        // Messages sent by the current member get order 1 and end alignment. Others get order 0
        // and start alignment.
        if (isFromCurrentMember(args)) {
            itemView.order = 1
            storyInfoIcon.setLayoutGravity(Gravity.END)
            storyInfoText.gravity = Gravity.END
        } else {
            itemView.order = 0
            storyInfoIcon.setLayoutGravity(Gravity.START)
            storyInfoText.gravity = Gravity.START
        }
        updateStoryInfoBackground(args)
    }

    private fun updateStoryInfoBackground(args: MsgPartHolderBindArgs) {
        // The dark info background is used only for outgoing service messages. All other cases get
        // the transparent rounded one.
        storyInfoContainer.background = if (args.isService && args.isOutgoing) infoTransparentBlackBg else infoEmptyBackground
    }

    /**
     * Service messages keep the snippet's existing alignment. Other messages align to the end when
     * sent by the current member.
     */
    private fun updateExpiredSnippet(args: MsgPartHolderBindArgs) {
        if (args.isService) {
            return
        }
        val isFromCurrentUser = isFromCurrentMember(args)
        if (isFromCurrentUser) {
            expiredStoryView.alignToEnd()
        } else {
            expiredStoryView.alignToStart()
        }
    }

    private fun bindUploadProgress(story: AttachStory, args: MsgPartHolderBindArgs) {
        val progress = args.uploadProgress
        val max = args.uploadMax
        uploadVc.bind(story, progress, max)
    }

    /**
     * Expiry is judged against server time rather than the device clock.
     */
    private fun isStoryExpired(args: MsgPartHolderBindArgs): Boolean {
        return canShowPreview(args) && attach!!.isExpired(TimeProvider.currentServerTime())
    }

    private fun findViews() {
        story = itemView.findViewById(R.id.image)
        storyTitle = itemView.findViewById(R.id.story_title)
        storyGradient = itemView.findViewById(R.id.image_gradient)
        // This is the default placeholder. bindImage and bindBlurredImage set the placeholder
        // again on each bind.
        story.setPlaceholder(ordinalPlaceholder)
        story.setCornerRadius(getContext().getDimenFromAttr(R.attr.im_msg_part_story_corner_radius))

        expiredStoryView = itemView.findViewById(R.id.expired_story_view)

        storyInfoContainer = itemView.findViewById(R.id.story_info_container)
        storyInfoIcon = itemView.findViewById(R.id.story_info_image)
        // Mutated so that setTint in bindTitle changes only this holder's icon background.
        storyInfoIcon.background.mutate()
        storyInfoText = itemView.findViewById(R.id.story_info_text)
        oneTimeIcon = itemView.findViewById(R.id.ic_one_time)

        // The loader click reports the message and attachment bound at the time of the click.
        uploadVc = UploadVc(
            itemView.findViewById(R.id.loader),
            View.OnClickListener {
                callback?.onStoryLoaderClick(msg!!, nestedMsg, attach!!)
            }
        )
    }

    /**
     * Both image paths set post processor, sources and placeholder every time, so a recycled
     * holder never keeps the blur or placeholder of a previous story.
     */
    private fun bindBlurredImage(args: MsgPartHolderBindArgs) {
        val storyAttach = attach!!
        story.setPostProcessor(blurPostProcessor)
        story.setRemoteImage(storyAttach.remoteImage)
        story.setLocalImage(storyAttach.localImage)
        story.setPlaceholder(oneTimePlaceholder)
    }

    private fun bindImage(args: MsgPartHolderBindArgs) {
        val storyAttach = attach!!
        story.setPostProcessor(null)
        story.setRemoteImage(storyAttach.remoteImage)
        story.setLocalImage(storyAttach.localImage)
        story.setPlaceholder(ordinalPlaceholder)
    }

    private fun bindTitle(args: MsgPartHolderBindArgs) {
        // The name is prefixed with a newline before being passed as the author text. The title is
        // drawn in white over the image, while the info icon and text use getTextColor.
        val title = "\n" + getOwnerName(args, UserNameCase.GEN)
        val color = getTextColor(args)
        storyTitle.text = buildStoryTitle(args, title, getContext().getColorCompat(R.color.white))
        storyInfoIcon.background.setTint(color)
        storyInfoText.setTextColor(color)
    }

    /**
     * Picks the male or female wording from the sender's profile. It falls back to the neutral
     * string when the profile is missing or the sex is neither.
     */
    private fun getResponseText(args: MsgPartHolderBindArgs): String {
        val profile = args.profiles.findProfile(args.msg.from)
        return when {
            profile != null -> when (profile.sex) {
                UserSex.MALE -> getContext().getString(R.string.vkim_story_response_m)
                UserSex.FEMALE -> getContext().getString(R.string.vkim_story_response_f)
                else -> getContext().getString(R.string.vkim_story_response)
            }
            else -> getContext().getString(R.string.vkim_story_response)
        }
    }

    /**
     * Cases without a preview: a non-service single story gets SHORT (36dp) with no offset. A
     * service message with text or more attachments gets MEDIUM (50dp), offset by the 14dp
     * difference. A service single story gets SHORT. A non-service message with more content gets
     * TALL (56dp), offset by 20dp.
     */
    private fun updateHeight(args: MsgPartHolderBindArgs, showStoryPreview: Boolean) {
        if (showStoryPreview) {
            itemView.minimumHeight = 0
            itemView.setPaddingOffset(0)
            return
        }
        if (!isGroupMessage(args) || args.isService) {
            if (isGroupMessage(args)) {
                itemView.minimumHeight = MEDIUM_HEIGHT
                itemView.setPaddingOffset(MEDIUM_HEIGHT - SHORT_HEIGHT)
                return
            }
            itemView.minimumHeight = SHORT_HEIGHT
            itemView.setPaddingOffset(0)
        } else {
            itemView.minimumHeight = TALL_HEIGHT
            itemView.setPaddingOffset(TALL_HEIGHT - SHORT_HEIGHT)
            return
        }
    }

    /**
     * The one-time icon shows only for a previewed one-time story whose sync state is DONE.
     */
    private fun setControlsVisible(showStoryPreview: Boolean) {
        time.setVisible(showStoryPreview)
        story.setVisible(showStoryPreview)
        uploadVc.view.setVisible(showStoryPreview)
        storyGradient.setVisible(showStoryPreview)
        storyTitle.setVisible(showStoryPreview)
        oneTimeIcon.setVisible(showStoryPreview && attach?.isOneTime == true && attach?.syncState == AttachSyncState.DONE)
        expiredStoryView.setVisible(!showStoryPreview)
        storyInfoContainer.setVisible(false)
    }

    /**
     * Preview mode has no bubble background. Otherwise, outgoing service messages get the black
     * background, incoming service messages the bordered one, and everything else a rounded
     * drawable with color 0.
     */
    private fun updateBackground(args: MsgPartHolderBindArgs, showStoryPreview: Boolean) {
        if (showStoryPreview) {
            itemView.background = null
            return
        }
        itemView.background = when {
            args.isService -> if (args.isOutgoing) transparentBlackBg else transparentBorderBg
            else -> emptyBackground
        }
    }

    companion object {
        /**
         * Pixel sizes are converted from dp once, when the class loads.
         */
        private val TALL_HEIGHT = Screen.dp(56)
        private val MEDIUM_HEIGHT = Screen.dp(50)
        private val SHORT_HEIGHT = Screen.dp(36)
    }
}
