/*
 * Every chat, donation, sticker and reaction callback ends in one of two paths. Text lines are
 * appended to the chat column; short-lived items go into the flying area and are removed again
 * after a delay. Both paths run through onMain, so callers on any thread are handled the same way.
 * Names in chat lines fall back to the user's id when no profile is attached. Only the flying area
 * is ever cleared.
 */
package com.vk.libvideo.live.views

import android.content.Context
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.dto.common.VideoFile
import com.vk.dto.gift.CatalogedGift
import com.vk.dto.group.Group
import com.vk.dto.live.LiveEventModel
import com.vk.dto.user.UserProfile
import com.vk.libvideo.R
import com.vk.libvideo.live.views.chat.ChatContract
import com.vk.libvideo.livestream.components.donation.DonationContract
import com.vk.libvideo.livestream.components.fly.FlyContract

/**
 * A live video's events: the chat and the donations as lines of text, and above them the stickers and reactions
 * flying for [FLY_TIME_MS] each. Events may come on any thread: the views change on the main thread.
 */
class LiveEventsView(context: Context) : LinearLayout(context), ChatContract, DonationContract, FlyContract {

    /** The stickers and reactions in flight. */
    val fly = LinearLayout(context)
    /**
     * Lines are only ever added here; nothing in this class removes them, not even clear().
     */
    val chat = LinearLayout(context)

    init {
        orientation = VERTICAL
        chat.orientation = VERTICAL
        // Added before chat, so in this vertical layout the flying items sit above the chat lines.
        addView(fly)
        addView(chat)
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once, in order with the caller; from any other
        // thread post queues it on the view's handler.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else post { block() }
    }

    private fun addLine(text: CharSequence) = onMain {
        chat.addView(TextView(context).apply { this.text = text })
    }

    private fun line(event: LiveEventModel, prefix: String? = null) {
        // With no user on the event the name becomes '#' plus the id, e.g. userId 42 gives "#42".
        val name = event.user?.getFullName() ?: "#${event.userId}"
        // A prefix is joined before the name with " · ", e.g. group "News" and user "Ann" give
        // "News · Ann"; the resource takes that name and the message as its two arguments.
        addLine(context.getString(R.string.live_chat_line, if (prefix == null) name else "$prefix · $name", event.message))
    }

    override fun addEvent(event: LiveEventModel) = line(event)

    override fun addEventWithOwner(event: LiveEventModel, group: Group?, profile: UserProfile?) =
        line(event, group?.name ?: profile?.getFullName())

    /**
     * The prefix is the first non-null of the video title, the group name and the profile name.
     */
    override fun addEventWithVideo(event: LiveEventModel, group: Group?, profile: UserProfile?, video: VideoFile?) =
        line(event, video?.title ?: group?.name ?: profile?.getFullName())

    override fun addComment(event: LiveEventModel, own: Boolean) = line(event)

    /**
     * Notices and info events show only the message, without any name.
     */
    override fun addNotice(event: LiveEventModel, own: Boolean) = addLine(event.message)

    override fun addInfoEvent(event: LiveEventModel, own: Boolean) = addLine(event.message)

    override fun addGift(gift: CatalogedGift, user: UserProfile, count: Int) =
        addLine(context.getString(R.string.live_gift_line, user.getFullName(), gift.gift.title, count))

    override fun addMessage(message: String, user: UserProfile) =
        addLine(context.getString(R.string.live_chat_line, user.getFullName(), message))

    /**
     * The sticker's url is kept on the flying view as its tag; the text comes from stickerId.
     */
    override fun addSticker(userId: Int, url: String, stickerId: Int, time: Long, own: Boolean) =
        fly(context.getString(R.string.live_sticker, stickerId), url)

    override fun addReaction(userId: Int, time: Long, own: Boolean) = fly(context.getString(R.string.live_reaction), null)

    private fun fly(text: String, url: String?) = onMain {
        val item = TextView(context).apply {
            this.text = text
            tag = url
        }
        fly.addView(item)
        // The removal is posted on this view rather than the item. If the item has already been
        // removed, for example by clear(), removeView finds no such child and does nothing.
        postDelayed({ fly.removeView(item) }, FLY_TIME_MS)
    }

    /**
     * Only the flying area is emptied; chat lines stay, and any removals still pending find
     * nothing.
     */
    override fun clear() = onMain { fly.removeAllViews() }

    companion object {
        const val FLY_TIME_MS = 3000L
    }
}
