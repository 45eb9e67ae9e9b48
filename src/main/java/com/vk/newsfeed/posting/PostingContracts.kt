package com.vk.newsfeed.posting

import android.content.Context
import android.text.Editable
import android.widget.EditText
import com.vk.api.base.Document
import com.vk.dto.common.Attachment
import com.vk.dto.common.VideoFile
import com.vk.dto.music.MusicTrack
import com.vk.dto.newsfeed.entries.Poster
import com.vk.newsfeed.posting.dto.PosterBackground
import com.vk.newsfeed.views.poster.PosterEditText
import com.vtosters.lite.attachments.PendingDocumentAttachment
import com.vtosters.lite.attachments.PhotoAttachment

/** The new post's attachments as its attachments helper sees them; and the contracts of its poster editor. */
interface PostingContracts {
    fun hasEventAttachment(): Boolean
    fun hasSnippetAttachment(): Boolean
    fun hasLinkAttachment(): Boolean
    fun isDocumentAttached(document: Document): Boolean
    fun isVideoAttached(video: VideoFile): Boolean
    fun isPhotoAttached(photo: PhotoAttachment): Boolean
    fun isPhotoFileAttached(path: String): Boolean
    fun isPendingDocumentAttached(document: PendingDocumentAttachment): Boolean
    fun isMusicTrackAttached(track: MusicTrack): Boolean

    /** The device's video [path] as an attachment to upload with the post; null when it is attached already. */
    fun createPendingVideo(path: String): Attachment?

    /** The poster editor: the text over the pager of backgrounds, and the action under them. */
    interface View {
        fun getContext(): Context
        fun getPresenter(): Presenter?
        fun setPresenter(presenter: Presenter?)
        fun setupView(view: android.view.View)
        fun clearEditTextFocus()
        fun selectionStart(): Int
        fun hideKeyboard()
        fun currentText(): CharSequence
        fun insertText(text: String)
        fun setConstants(constants: Poster.Constants)
        fun setActionText(text: String)
        fun setText(text: CharSequence?)
        fun setTextColor(color: Int)
        fun setCursorPosition(position: Int)
        fun setHintTextColor(color: Int)
        fun addBackground(background: PosterBackground)
        fun setPosterBackgroundId(groupId: Int, startIndex: Int, sync: Boolean)
        fun offsetBackgrounds(x: Float, y: Float)
        fun setContainerVisible(visible: Boolean, anim: Boolean, listener: (() -> Unit)?)
        fun setBackgrounds(backgrounds: List<PosterBackground?>)
        fun textSizeInPx(): Int
        fun setBackgroundData(id: Int, data: String)
        fun notifyBackgroundsChanged()
        fun requireEditText(): EditText
        fun focusEditText()

        fun onDestroyView() {
        }
    }

    /** Hears the poster editor: the text typed ([afterTextChanged]), the background picked ([onBackgroundSelected]), the action ([onActionClick]). */
    interface Presenter : PosterEditText.SelectionChangeListener {
        fun afterTextChanged(s: Editable)

        /** The text is about to change. */
        fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        fun onBackgroundSelected(backgroundId: Int)
        fun onActionClick()
        fun onStart()
        fun onStop()
    }
}
