/*
 * Renders a narrative attachment in a message bubble as a snippet with an image, a title, a button
 * label, a fixed caption and an upload progress overlay. onCreateView inflates the layout, sets
 * the lateinit fields and routes clicks on the snippet and the upload view to the shared callback,
 * using whatever msg, nestedMsg and attach the holder holds at click time. onBind fills the
 * snippet from the bound attach and the profiles in the bind args. The progress and error
 * overrides forward to the UploadVc, so onCreateView must run before any bind or progress call.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.extensions.setOnClick
import com.vk.core.util.getDimenFromAttr
import com.vk.core.view.UploadProgressView
import com.vk.im.engine.models.attaches.AttachNarrative
import com.vk.im.engine.models.dialogs.BubbleColors
import com.vk.im.engine.models.users.User
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBase
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.drawables.RoundCornerColorDrawable
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.views.msg.MsgPartSnippetView

/**
 * Ui holder for [AttachNarrative].
 */
class MsgPartNarrativeHolder : MsgPartHolderBase<AttachNarrative>() {
    /**
     * Taken from the parent in onCreateView; onBind uses it to resolve strings.
     */
    private lateinit var context: Context
    private lateinit var view: MsgPartSnippetView
    private lateinit var uploadVc: UploadVc

    private val nameFormatter = DisplayNameFormatter()

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        context = parent.context
        val resources = context.resources
        val itemView = inflater.inflate(R.layout.vkim_msg_part_narrative, parent, false)
        view = itemView.findViewById(R.id.snippet)
        val viewUpload = itemView.findViewById<UploadProgressView>(R.id.upload)
        // The `!!` assumes a message and attach are bound whenever the upload view is clicked.
        uploadVc = UploadVc(viewUpload, View.OnClickListener {
            callback?.onAttachUploadClick(msg!!, nestedMsg, attach!!)
        })
        // The image placeholder is a rounded rectangle in the placeholder color, with the small
        // corner radius read from a theme attribute.
        view.setImagePlaceholder(
                RoundCornerColorDrawable(resources.getColor(R.color.vkim_msg_part_placeholder),
                        context.getDimenFromAttr(R.attr.im_msg_part_corner_radius_small)))
        view.setOnClick {
            callback?.onAttachClick(msg!!, nestedMsg, attach!!)
        }
        // Returns true even when callback is null, so the long press is always consumed.
        view.setOnLongClickListener {
            callback?.onAttachLongClick(msg!!, nestedMsg, attach!!)
            true
        }
        return itemView
    }

    override fun onBind(args: MsgPartHolderBindArgs) {
        val narrative = attach!!
        // The owner is looked up by args.attach.ownerId and may be absent from the profiles.
        val owner: User? = args.profiles.users.get(args.attach.ownerId)
        val ownerName: CharSequence = nameFormatter.format(owner)
        // The title uses the narrative's own title if it is non-empty, otherwise a story title
        // built from the owner's name if that name is non-empty, otherwise a generic single-story
        // string.
        val title = if (narrative.title.isNotEmpty()) narrative.title else
            if (ownerName.isNotEmpty()) context.getString(R.string.vkim_attach_story_title, ownerName)
            else context.getString(R.string.vkim_msg_story_single)
        val buttonTitle = context.getString(R.string.vkim_attach_story_button)
        view.setImage(null, narrative.image)
        view.setImageOverlay(null)
        view.setTitleText(title, 1)
        view.setButtonText(buttonTitle)
        view.setCaptionText("social.example")
        bindTime(args, view)

        // The upload overlay is bound last, with the progress and maximum taken from the bind
        // args.
        uploadVc.bind(narrative, args.uploadProgress, args.uploadMax)
    }

    override fun applyBubbleColors(colors: BubbleColors) {
        applyBubbleColors(view, colors)
    }

    override fun updateUploadProgress(uploaded: Int, total: Int, speed: Int) {
        uploadVc.updateProgress(uploaded, total, speed)
    }

    override fun setUploadProgress(progress: Int) {
        uploadVc.setProgress(progress)
    }

    override fun setUploadError(submitState: Int) {
        uploadVc.setError(submitState)
    }
}
