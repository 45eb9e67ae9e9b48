/*
 * Owners set the public state (messages, profiles, the current member, the theme colours, the
 * selection) and then notify the adapter; the setters do nothing else. Upload progress is stored
 * per attachment localId, so a part bound later still shows the last reported state. Each message
 * row rebuilds its part holders only when the sequence of part types changes; otherwise it rebinds
 * the holders it already has. Item ids are message localIds, which keeps rows stable across list
 * updates.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.text.Spanned
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.Screen
import com.vk.core.util.resolveColor
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profile
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.engine.models.attaches.AttachArtist
import com.vk.im.engine.models.attaches.AttachEvent
import com.vk.im.engine.models.attaches.AttachNarrative
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.attaches.AttachWall
import com.vk.im.engine.models.dialogs.DialogThemeImpl
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.NestedMsg
import com.vk.im.engine.models.messages.WithUserContent
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartArticleHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartArtistHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartEmptyHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartEventHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartFwdSenderHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartNarrativeHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartNestedStoryHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartStickerHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartStoryHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartTwoRowSnippet
import com.vk.im.ui.drawables.RoundCornerColorDrawable
import com.vk.im.ui.formatters.MsgAttachFormatter
import com.vk.im.ui.formatters.linkparser.LinkParser
import com.vk.im.ui.formatters.linkparser.spans.LinkSpan
import com.vk.im.ui.stickers.StickerAnimationLoader
import com.vk.im.ui.views.msg.MsgPartTextView
import com.vk.im.ui.views.msg.WithTime
import com.vk.im.ui.views.span.OnSpanLongPressListener

/**
 * The message list's adapter: each message becomes its parts (the sender of each forwarded message, the text, each
 * attachment, a text-less message's time), shown by the part holders one under the other in its bubble, painted in
 * the dialog theme's [colors]. A click on a message, or on a part that reports it, goes to [onClick], a long click
 * to [onLongClick]; the parts' other clicks go to [callback].
 */
class MsgListAdapter(
    private val callback: MsgPartHolderBase.Callback,
    private val spans: OnSpanLongPressListener,
    private val onClick: (Msg) -> Unit,
    private val onLongClick: (Msg) -> Unit
) : RecyclerView.Adapter<MsgListAdapter.MsgVh>() {
    /**
     * A plain property: assigning it does not refresh anything, so the owner must notify the
     * adapter.
     */
    var msgs: List<Msg> = emptyList()
    var profiles = ProfilesSimpleInfo()
    var member = Member()
    var colors: DialogThemeImpl? = null
    /**
     * Local ids of the selected messages. The next bind repaints the row highlight and turns on
     * the parts' colour filter for them.
     */
    val selected = LinkedHashSet<Int>()
    /**
     * The latest upload state, as attachment localId to (progress, max), read by parts() on every
     * bind.
     */
    private val uploads = HashMap<Int, Pair<Int, Int>>()
    private val stickers = StickerAnimationLoader()

    init {
        // The ids come from message localIds, so those ids must be unique within msgs.
        setHasStableIds(true)
    }

    override fun getItemCount() = msgs.size

    override fun getItemId(position: Int) = msgs[position].localId.toLong()

    /**
     * Every row uses one view type and a bare frame; the bubble and its parts are built in
     * MsgVh.bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MsgVh(FrameLayout(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: MsgVh, position: Int) = holder.bind(msgs[position])

    /** The attachment [localId] uploads: [progress] of [max] (done when they are equal); [failed]: it failed. */
    fun onUpload(holders: List<MsgVh>, localId: Int, progress: Int, max: Int, failed: Boolean = false) {
        // Stored first so later binds see it; the holders passed in are then updated directly.
        uploads[localId] = progress to max
        // Every part of every given holder receives the call with this localId, whichever
        // attachment that part shows.
        holders.flatMap { it.parts }.forEach {
            // A failure takes precedence over progress. Progress reaching max means done: 100 of
            // 100 sets the finished state, while 40 of 100 updates the progress.
            when {
                failed -> it.setUploadError(localId)
                progress >= max -> it.setUploadState(localId)
                else -> it.updateUploadProgress(localId, progress, max)
            }
        }
    }

    /**
     * Part order: the text, then the attachments, then each reply and each forward as a sender
     * part followed by its own content, depth first. A message with text, one sticker and one
     * forward with text gives TEXT, STICKER, FWD_SENDER, TEXT.
     */
    private fun parts(msg: Msg): List<Pair<Int, MsgPartHolderBindArgs>> {
        val out = ArrayList<Pair<Int, MsgPartHolderBindArgs>>()
        // Each part gets its own args: outgoing when the sender equals the current member, service
        // when the message has no user content, and the colour filter following selection.
        fun add(type: Int, nested: NestedMsg?, attach: Attach?) = out.add(type to MsgPartHolderBindArgs().also {
            it.msg = msg
            it.nestedMsg = nested
            it.attach = attach
            it.callback = callback
            it.profiles = profiles
            it.currentMember = member
            it.isOutgoing = msg.from == member
            it.isSelected = msg.localId in selected
            it.applyColorFilter = it.isSelected
            it.isService = msg !is WithUserContent
            it.stickerAnimationLoader = stickers
            // Parts without an attachment look up key 0; with no entry, the progress is 0 of 0.
            val upload = uploads[attach?.localId ?: 0]
            it.uploadProgress = upload?.first ?: 0
            it.uploadMax = upload?.second ?: 0
        })
        fun content(content: WithUserContent, nested: NestedMsg?) {
            if (content.hasBody()) add(TEXT, nested, null)
            for (a in content.attachList) add(typeOf(a, nested), nested, a)
            // A nested message is passed as both its content and the nested message, so its own
            // replies and forwards recurse the same way.
            content.forEachReply { add(FWD_SENDER, it, null); content(it, it) }
            content.forEachForward { add(FWD_SENDER, it, null); content(it, it) }
        }
        if (msg is WithUserContent) content(msg, null)
        // Service messages, and messages with neither text nor attachments, still get one EMPTY
        // part, so every bubble has at least one part.
        if (out.isEmpty()) add(EMPTY, null, null)
        return out
    }

    /**
     * A story inside a nested message gets a different holder than a top-level one. Kinds not
     * listed fall back to TEXT and are shown by TextHolder as a formatted line.
     */
    private fun typeOf(attach: Attach, nested: NestedMsg?) = when (attach) {
        is AttachArticle -> ARTICLE
        is AttachArtist -> ARTIST
        is AttachEvent -> EVENT
        is AttachNarrative -> NARRATIVE
        is AttachStory -> if (nested != null) NESTED_STORY else STORY
        is AttachSticker -> STICKER
        is AttachWall, is AttachPoll -> SNIPPET
        else -> TEXT
    }

    /**
     * Any type not listed, including TEXT itself, gets a TextHolder.
     */
    private fun create(type: Int, inflater: LayoutInflater, parent: ViewGroup): MsgPartHolderBase<*> = when (type) {
        ARTICLE -> MsgPartArticleHolder.create(inflater, parent)
        ARTIST -> MsgPartArtistHolder()
        EVENT -> MsgPartEventHolder()
        NARRATIVE -> MsgPartNarrativeHolder()
        STORY -> MsgPartStoryHolder()
        NESTED_STORY -> MsgPartNestedStoryHolder()
        STICKER -> MsgPartStickerHolder.create(inflater, parent)
        SNIPPET -> MsgPartTwoRowSnippet()
        FWD_SENDER -> MsgPartFwdSenderHolder.create(inflater, parent)
        EMPTY -> MsgPartEmptyHolder()
        else -> TextHolder()
    }

    /** A message: its bubble of parts. */
    inner class MsgVh(private val root: FrameLayout) : VhBase(root) {
        private val bubble = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = Screen.dp(8)
            setPadding(padding, padding, padding, padding)
        }
        /**
         * The part types of the last build, in order; an equal list means the existing holders can
         * be rebound.
         */
        private var types: List<Int> = emptyList()
        var parts: List<MsgPartHolderBase<*>> = emptyList()
            private set

        init {
            root.setPadding(Screen.dp(8), Screen.dp(4), Screen.dp(8), Screen.dp(4))
            root.addView(bubble, FrameLayout.LayoutParams(-2, -2))
        }

        fun bind(msg: Msg) {
            val parts = parts(msg)
            // Lists are compared in order: going from [TEXT, STICKER] to [TEXT] removes and
            // rebuilds every holder and view, while the same list only rebinds.
            if (parts.map { it.first } != types) {
                types = parts.map { it.first }
                bubble.removeAllViews()
                val inflater = LayoutInflater.from(root.context)
                // Each holder's view is added to the bubble in order, so this.parts lines up index
                // by index with the args below.
                this.parts = types.map { type -> create(type, inflater, bubble).also { bubble.addView(it.create(inflater, bubble)) } }
            }
            // Outgoing bubbles are aligned to the end and incoming ones to the start.
            val outgoing = msg.from == member
            (bubble.layoutParams as FrameLayout.LayoutParams).gravity = if (outgoing) Gravity.END else Gravity.START
            // Uses only the first colour set of each side. With no theme, the bubble has no
            // background and the parts keep their own colours.
            val bubbleColors = colors?.let { if (outgoing) it.outgoing[0] else it.incoming[0] }
            bubble.background = bubbleColors?.let { RoundCornerColorDrawable(it.backgroundColor, Screen.dp(16)) }
            // The colours are applied before the args, for each holder in turn.
            parts.forEachIndexed { i, (_, args) ->
                bubbleColors?.let { this.parts[i].setBubbleColors(it) }
                this.parts[i].bind(args)
            }
            // Selected rows get the theme's highlight colour; all others are transparent.
            root.setBackgroundColor(if (msg.localId in selected) root.context.resolveColor(android.R.attr.colorControlHighlight) else 0)
            // The listeners are replaced on each bind so they capture the message now shown.
            root.setOnClickListener { onClick(msg) }
            root.setOnLongClickListener {
                onLongClick(msg)
                true
            }
        }

        override fun updateProfile(profile: Profile) = parts.forEach { it.onProfileUpdated(profile) }
    }

    /** A message's text (or an attachment without a part of its own, as its kind and link), its links long-pressable. */
    private inner class TextHolder : MsgPartHolderBase<Attach>() {
        /**
         * Set in createView; bindColors and bindArgs use it, so they must come after createView.
         */
        private lateinit var view: MsgPartTextView
        private var touchX = 0f
        private var touchY = 0f

        override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
            view = MsgPartTextView(parent.context, null)
            // Records where the last touch landed and returns false, so click and long click still
            // run.
            view.setOnTouchListener { _, e ->
                touchX = e.x
                touchY = e.y
                false
            }
            view.setOnClickListener { callback?.onMsgClick(msg!!.localId) }
            view.setOnLongClickListener {
                // Finds the character under the last touch. A LinkSpan there gets the long press;
                // otherwise the message gets it.
                val offset = view.getOffsetForPosition(touchX, touchY)
                val span = (view.text as Spanned).getSpans(offset, offset, LinkSpan::class.java).firstOrNull()
                if (span != null) spans.onSpanLongPress(view, span) else callback?.onMsgLongClick(msg!!.localId)
                true
            }
            return view
        }

        override fun bindColors(colors: com.vk.im.engine.models.dialogs.BubbleColors) {
            view.setTextColor(colors.text)
            view.setLinkTextColor(colors.linkTextColor)
            view.setTimeTextColor(colors.time)
        }

        override fun bindArgs(args: MsgPartHolderBindArgs) {
            val attach = args.attach
            // An attachment part shows the formatter's label plus the attachment's default text on
            // a new line. A text part shows the nested message's body if there is one, else the
            // message's.
            view.setBody(LinkParser.parse(if (attach != null) {
                MsgAttachFormatter(view.context).formatList(listOf(attach)).toString() + "\n" + attach.defaultText()
            } else {
                (args.nestedMsg ?: args.msg as WithUserContent).body
            }))
            bindTime(args, view as WithTime)
        }
    }

    /**
     * View-type codes for parts. MsgVh compares lists of them to decide when to rebuild, so each
     * kind needs its own value.
     */
    private companion object {
        const val TEXT = 0
        const val EMPTY = 1
        const val FWD_SENDER = 2
        const val ARTICLE = 3
        const val ARTIST = 4
        const val EVENT = 5
        const val NARRATIVE = 6
        const val STORY = 7
        const val NESTED_STORY = 8
        const val STICKER = 9
        const val SNIPPET = 10
    }
}
