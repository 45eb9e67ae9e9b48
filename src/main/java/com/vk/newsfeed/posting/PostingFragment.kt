/*
 * Builds the new-post screen from its layout and wires it to a PostingPresenter that holds the
 * post's state. onCreateView makes the presenter from the owner id in the arguments. It joins the
 * presenter to the poster view, and to the settings view through a SettingsPostingJoin, then sets
 * the buttons' listeners. Picked files come back in onActivityResult as address strings and go to
 * the presenter's helper. The presenter in turn calls showAttachments, setOptionsMarked,
 * setPublishEnabled and the publish-result methods here.
 */
package com.vk.newsfeed.posting

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.api.base.ApiUtils
import com.vk.attachpicker.AttachActivity
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.ToastUtils
import com.vk.dto.attachments.SnippetAttachment
import com.vk.dto.common.Attachment
import com.vk.navigation.Navigator
import com.vk.newsfeed.posting.attachments.AttachGoodFragment
import com.vk.newsfeed.posting.viewpresenter.poster.PosterPostingView
import com.vk.newsfeed.posting.viewpresenter.settings.SettingsPostingJoin
import com.vk.newsfeed.posting.viewpresenter.settings.SettingsPostingPresenter
import com.vk.newsfeed.posting.viewpresenter.settings.SettingsPostingView
import com.vtosters.lite.R
import com.vtosters.lite.attachments.AudioAttachment
import com.vtosters.lite.attachments.DocumentAttachment
import com.vtosters.lite.attachments.MarketAttachment
import com.vtosters.lite.attachments.PendingDocumentAttachment
import com.vtosters.lite.attachments.PendingPhotoAttachment
import com.vtosters.lite.attachments.PendingVideoAttachment
import com.vtosters.lite.attachments.VideoAttachment
import java.net.URLConnection

/**
 * The new-post screen: the poster editor (the text over its backgrounds), the attachments with the buttons that
 * pick them (the device's photos and videos, its files, the saved goods), the options and settings, and the button
 * that publishes the post to the wall the [Builder] names. It ends once the post is published.
 */
class PostingFragment : FragmentImpl() {

    /**
     * Set anew in each onCreateView. The attachment rows and the result handler use it, so none of
     * them may run before the view exists.
     */
    lateinit var presenter: PostingPresenter
        private set
    /**
     * Made together with the fragment, so one poster view outlives each view rebuild and gets the
     * new root in setupView.
     */
    private val posterView = PosterPostingView()
    private lateinit var settingsView: SettingsPostingView
    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_posting, container, false)
        // Reading the owner id throws if the screen was opened without arguments. Builder always
        // puts the id there.
        presenter = PostingPresenter(this, requireArguments().getInt(KEY_OWNER_ID))
        posterView.setPresenter(presenter)
        presenter.posterView = posterView
        settingsView = SettingsPostingView(requireActivity().fragmentManager)
        // The join sits between the settings view and the presenter. Its own presenter is set
        // after the join is made, because SettingsPostingPresenter takes the join itself.
        val join = SettingsPostingJoin(root, settingsView, presenter)
        join.presenter = SettingsPostingPresenter(presenter, join)
        settingsView.setPresenter(join)
        // setSettings calls into the settings presenter at once (topic hint, and locks on a
        // community wall), so that presenter must be made first, as it is just above.
        presenter.setSettings(join.presenter, join)
        posterView.setupView(root)
        settingsView.init(root)
        // Photos and videos are picked together, and the result is split by type.
        onClick(R.id.posting_attach_gallery) { pick(REQUEST_GALLERY, "image/*", "video/*") }
        onClick(R.id.posting_attach_document) { pick(REQUEST_DOCUMENTS, "*/*") }
        onClick(R.id.posting_attach_good) {
            startActivityForResult(Navigator(AttachGoodFragment::class.java, AttachActivity::class.java).createIntent(requireContext()), REQUEST_GOOD)
        }
        onClick(R.id.posting_options_button) {
            // The button toggles by the visibility of one view of the layout: when it is visible
            // the option panel is hidden, and otherwise it is shown.
            if (root.findViewById<View>(2131364461).visibility == View.VISIBLE) join.presenter.hideOptionPanel() else join.presenter.showOptionPanel()
        }
        // The presenter turns this button off at once and turns it back on only if publishing
        // fails.
        onClick(R.id.posting_publish) { presenter.publish() }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().setTitle(R.string.posting_title)
    }

    override fun onDestroyView() {
        posterView.onDestroyView()
        settingsView.onDestroyView()
        super.onDestroyView()
    }

    /**
     * Throws if the layout has no view with this id, because findViewById then returns null.
     */
    private fun onClick(id: Int, action: () -> Unit) = root.findViewById<View>(id).setOnClickListener { action() }

    /** Asks the device for files of [types], several at once. */
    private fun pick(request: Int, vararg types: String) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType(types.singleOrNull() ?: "*/*").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, types).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick, or one with no data, does nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            // The goods screen returns its choice under the key "good". A missing extra is
            // ignored.
            REQUEST_GOOD -> data.getParcelableExtra<Parcelable>("good")?.let { presenter.helper.attachParcelable(it) }
            REQUEST_GALLERY -> {
                // A file whose type starts with "video/" is a video. Every other file, including
                // one of unknown type, counts as a photo.
                val (videos, photos) = picked(data).partition { type(it).startsWith("video/") }
                presenter.helper.attachPhotosAndVideosFromDevice(photos, videos)
            }
            // Each document looks up its display name here, and this also fills the name cache.
            REQUEST_DOCUMENTS -> presenter.helper.attachDocumentsFromDevice(picked(data).map {
                PendingDocumentAttachment(it, name(it))
            })
        }
    }

    /** The addresses of the files picked. */
    private fun picked(data: Intent): List<String> {
        // Several files arrive in clipData. A single pick may arrive only as data, and no address
        // at all gives an empty list.
        val clip = data.clipData ?: return listOfNotNull(data.data?.toString())
        return (0 until clip.itemCount).map { clip.getItemAt(it).uri.toString() }
    }

    private fun type(address: String): String {
        val uri = Uri.parse(address)
        // The resolver's type is used first. Otherwise the type is guessed from the path's file
        // name, and an unknown one gives an empty string.
        return requireContext().contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(uri.path).orEmpty()
    }

    /** The names of the files picked, by address, asked for once: the rows are made anew at each change. */
    private val names = HashMap<String, String>()

    /** The name of the file at [address]: a content address's display name, else its last path segment. */
    private fun name(address: String): String = names.getOrPut(address) {
        val uri = Uri.parse(address)
        // Only content addresses are queried. Any other address, or a query that gives no cursor
        // or no row, falls back to the last path segment.
        val shown = if (uri.scheme != ContentResolver.SCHEME_CONTENT) null
            else requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        // Every result is cached, even an empty one, so a failed lookup is not tried again.
        shown ?: uri.lastPathSegment.orEmpty()
    }

    /** A row for each attachment; a click on one takes it off. */
    fun showAttachments(attachments: List<Attachment>) {
        val list = root.findViewById<LinearLayout>(R.id.posting_attachments)
        // The rows are rebuilt from the whole list on every change, so the row of a removed
        // attachment goes away with it.
        list.removeAllViews()
        for (attachment in attachments) {
            val row = LayoutInflater.from(list.context).inflate(R.layout.actions_popup_item, list, false) as TextView
            row.text = when (attachment) {
                is MarketAttachment -> attachment.good.title
                is VideoAttachment -> attachment.video.title
                is AudioAttachment -> attachment.track.title
                is DocumentAttachment -> attachment.document.title
                is PendingDocumentAttachment -> attachment.title
                is PendingPhotoAttachment -> name(attachment.path)
                is PendingVideoAttachment -> name(attachment.path)
                is SnippetAttachment -> attachment.title
                else -> attachment.toString()
            }
            // Each row holds its own attachment. Removing it calls back into showAttachments with
            // the shorter list.
            row.setOnClickListener { presenter.remove(attachment) }
            list.addView(row)
        }
    }

    /** The options button shows whether any option is on. */
    fun setOptionsMarked(marked: Boolean) {
        // isActivated changes the button's drawable state.
        root.findViewById<View>(R.id.posting_options_button).isActivated = marked
    }

    fun setPublishEnabled(enabled: Boolean) {
        root.findViewById<View>(R.id.posting_publish).isEnabled = enabled
    }

    fun onPublished() {
        ToastUtils.showToast(R.string.posting_published)
        // The toast is shown first, then the screen closes.
        finish()
    }

    /**
     * The toast shows the message ApiUtils gives for the error. By this point the presenter has
     * already turned publish back on.
     */
    fun onPublishFailed(error: Throwable) = ToastUtils.showToast(ApiUtils.getErrorMessage(requireContext(), error))

    /** Opens the new-post screen for the wall of [ownerId] (a community's as -id). */
    class Builder(ownerId: Int) : Navigator(PostingFragment::class.java) {
        init {
            // onCreateView reads this key, so a screen opened without Builder has no owner id.
            args.putInt(KEY_OWNER_ID, ownerId)
        }
    }

    companion object {
        private const val KEY_OWNER_ID = "owner_id"
        /**
         * These three request codes tell the picker results apart in onActivityResult.
         */
        private const val REQUEST_GOOD = 1
        private const val REQUEST_GALLERY = 2
        private const val REQUEST_DOCUMENTS = 3
    }
}
