/*
 * Shows an article attachment in a message-list part in one of three states (content, blocked or
 * deleted), picked from the attachment's flags. onBind copies the bind arguments into the
 * base-class fields, shows one layout and hides the other two, then wires clicks and the time
 * label. In the content state, the image is the article cover, or else the publisher's avatar
 * blurred, or else nothing. The title colour and the mask follow whether either image exists.
 * Instances come from the companion's create, which inflates the layout that onCreateView later
 * returns.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.vk.core.extensions.onClick
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBase
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.drawables.MsgImagePlaceholderDrawable
import com.vk.im.ui.drawables.RoundCornerColorDrawable
import com.vk.im.ui.views.FrescoImageView

class MsgPartArticleHolder(
    private val view: View
) : MsgPartHolderBase<AttachArticle>() {

    private val context = view.context
    private val resources = context.resources
    private val placeholderDrawable: RoundCornerColorDrawable = MsgImagePlaceholderDrawable(context)
    /**
     * The mask is paired with white title text in showContent and is removed when there is no
     * image to draw on.
     */
    private val colorFilter = PorterDuffColorFilter(resources.getColor(R.color.vkim_msg_part_longread_mask), PorterDuff.Mode.SRC_ATOP)
    /**
     * Applied only to the publisher-avatar fallback in loadImage; the article's own cover is
     * loaded with no post-processor.
     */
    private val blurPostProcessor = IterativeBoxBlurPostProcessor(7)
    private val titleView = view.findViewById<TextView>(R.id.title)
    private val timeView = view.findViewById<TextView>(R.id.time)
    private val button = view.findViewById<TextView>(R.id.button)
    private val imageView = view.findViewById<FrescoImageView>(R.id.image)
    private val contentLayout = view.findViewById<View>(R.id.content)

    private val blockedLayout = view.findViewById<View>(R.id.blocked_layout)
    /**
     * These views are resolved on first use, so they are only looked up once the blocked or
     * deleted state is shown; NONE skips locking and assumes single-thread access.
     */
    private val blockedIconView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<ImageView>(R.id.ic_blocked_view) }
    private val blockedTextView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<TextView>(R.id.blocked_title) }

    private val deletedLayout = view.findViewById<View>(R.id.deleted_layout)
    private val deletedTitle by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<TextView>(R.id.deleted_title) }
    private val deletedPublisher by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<TextView>(R.id.publisher) }

    /**
     * The view was inflated by create, so inflater and root are unused here.
     */
    override fun onCreateView(inflater: LayoutInflater, root: ViewGroup): View {
        imageView.placeholder = placeholderDrawable
        imageView.colorFilter = colorFilter
        return view
    }

    override fun onBind(args: MsgPartHolderBindArgs) {
        msg = args.msg
        nestedMsg = args.nestedMsg
        attach = args.attach as AttachArticle
        callback = args.callback

        val attach = this.attach!!
        // isAvailable is checked first, so it wins over the other flags; if no flag is set, no
        // branch runs and each layout keeps the visibility left by the previous bind.
        when {
            attach.isAvailable -> showContent(attach, args)
            attach.isBanned || attach.isProtected -> showBlocked(attach)
            attach.isDeleted -> showDeleted(attach, args)
        }

        // Listeners are set again on every bind, and they read msg and this.attach when clicked,
        // so a recycled holder reports the attachment bound most recently.
        button.onClick {
            callback?.onAttachClick(msg!!, nestedMsg, this.attach!!)
        }
        view.onClick {
            callback?.onAttachClick(msg!!, nestedMsg, this.attach!!)
        }
        bindTime(args, timeView)
    }

    private fun showBlocked(attach: AttachArticle) {
        contentLayout.visibility = View.GONE
        blockedLayout.visibility = View.VISIBLE
        deletedLayout.visibility = View.GONE

        // Protected is checked before banned, so an article with both flags shows the protected
        // icon and text.
        if (attach.isProtected) {
            blockedIconView.setImageResource(R.drawable.ic_article_protected_72)
            blockedTextView.setText(R.string.vkim_article_protected)
        } else if (attach.isBanned) {
            blockedIconView.setImageResource(R.drawable.ic_article_blocked_72)
            blockedTextView.setText(R.string.vkim_article_banned)
        }
    }

    private fun showContent(attach: AttachArticle, args: MsgPartHolderBindArgs) {
        contentLayout.visibility = View.VISIBLE
        blockedLayout.visibility = View.GONE
        deletedLayout.visibility = View.GONE

        titleView.text = attach.title

        // This is also true when only the publisher's avatar exists, because the blurred avatar
        // still fills the image behind the title.
        if (hasCoverImage(attach, args)) {
            imageView.colorFilter = colorFilter
            titleView.setTextColor(resources.getColor(R.color.white))
        } else {
            imageView.colorFilter = null
            titleView.setTextColor(resources.getColor(R.color.muted_black))
        }

        loadImage(imageView, attach, args)
        // Image and placeholder get the same corners, so the placeholder matches the image's
        // shape.
        imageView.setCorners(corners)
        placeholderDrawable.setCorners(corners)
    }

    private fun loadImage(view: FrescoImageView, attach: AttachArticle, args: MsgPartHolderBindArgs) {
        if (attach.image.hasImages()) {
            // The post-processor is reset because the holder is reused; otherwise a blur from an
            // earlier avatar bind would apply to this cover.
            view.postProcessor = null
            view.setRemoteImage(attach.image)
            return
        }

        // Without a cover, fall back to the publisher's avatar shown blurred
        val publisher = args.profiles[attach.ownerId]
        if (publisher != null && publisher.avatar?.hasImages() == true) {
            view.postProcessor = blurPostProcessor
            view.setRemoteImage(publisher.avatar.images)
            return
        }

        // An empty list clears any image left from a previous bind.
        view.setRemoteImage(emptyList())
    }

    private fun showDeleted(attach: AttachArticle, args: MsgPartHolderBindArgs) {
        contentLayout.visibility = View.GONE
        blockedLayout.visibility = View.GONE
        deletedLayout.visibility = View.VISIBLE

        deletedTitle.text = attach.title

        val publisher = args.profiles[attach.ownerId]
        // An unknown publisher leaves the publisher line blank instead of keeping the previous
        // name.
        val name = publisher?.name() ?: ""
        deletedPublisher.text = name
    }

    private fun hasCoverImage(attach: AttachArticle, args: MsgPartHolderBindArgs): Boolean {
        // This mirrors loadImage's first two checks, and a missing profile or avatar yields false.
        // For example, with no cover and an avatar with images, the result is true, so the mask
        // and white text are used.
        return attach.image.hasImages() || args.profiles[attach.ownerId]?.avatar?.hasImages() ?: false
    }

    companion object ArticleHolderFactory {
        fun create(inflater: LayoutInflater, root: ViewGroup): MsgPartArticleHolder {
            // attachToRoot is false, so the parent can add the view itself after onCreateView
            // returns it.
            val view = inflater.inflate(R.layout.vkim_msg_part_article, root, false)
            return MsgPartArticleHolder(view)
        }
    }
}
