/*
 * Decides whether new attachments may be added to a post being composed, and hands the accepted
 * ones to AttachmentCallback, singly through onAttachmentReady or in batches through
 * onAttachmentsReady. Capacity comes from PostingPresenter, while duplicate and conflict checks go
 * through the PostingContracts passed to setContracts. While contracts is null, those checks all
 * pass and device videos are dropped, because creating them needs contracts. Device-file batches
 * are cut to the free slots, and a limit message is shown whenever cutting happens. A link is
 * refused when an event, snippet or link is present; an event is refused when an event or snippet
 * is present.
 */
package com.vk.newsfeed.posting.helpers

import android.os.Parcelable
import com.vk.api.base.Document
import com.vk.dto.attachments.SnippetAttachment
import com.vk.dto.common.Attachment
import com.vk.dto.common.Good
import com.vk.dto.common.VideoFile
import com.vk.dto.music.MusicTrack
import com.vk.newsfeed.posting.PostingContracts
import com.vk.newsfeed.posting.PostingPresenter
import com.vtosters.lite.attachments.AudioAttachment
import com.vtosters.lite.attachments.DocumentAttachment
import com.vtosters.lite.attachments.EventAttachment
import com.vtosters.lite.attachments.GeoAttachment
import com.vtosters.lite.attachments.LinkAttachment
import com.vtosters.lite.attachments.MarketAttachment
import com.vtosters.lite.attachments.PendingDocumentAttachment
import com.vtosters.lite.attachments.PendingPhotoAttachment
import com.vtosters.lite.attachments.PhotoAttachment
import com.vtosters.lite.attachments.PollAttachment
import com.vtosters.lite.attachments.VideoAttachment
import kotlin.math.max

class PostingAttachmentsHelper (
    private val presenter: PostingPresenter,
    private val callback: AttachmentCallback
) {

    /**
     * Null until setContracts; a null value makes every "already attached" check read as false.
     */
    private var contracts: PostingContracts? = null

    private fun onLimitExceeded() {
        presenter.showAttachmentsLimitReached()
    }

    /**
     * Reached only from attach, which has already checked capacity; a conflicting event is dropped
     * without any message.
     */
    private fun attachEvent(attachment: EventAttachment) {
        if (!presenter.canAttachMore()) {
            return
        }

        if (contracts?.hasEventAttachment() == true) return
        if (contracts?.hasSnippetAttachment() == true) return

        callback.onAttachmentReady(attachment)
    }

    /**
     * A GeoAttachment passes even when the post is full. Every other value, including the default
     * null, needs a free slot, and a refusal also shows the limit message.
     */
    fun canAttach(attachment: Attachment? = null): Boolean {
        return when (attachment) {
            is GeoAttachment -> true
            else -> {
                if (!presenter.canAttachMore()) {
                    onLimitExceeded()
                    return false
                }
                return true
            }
        }
    }

    /**
     * The snippet branch must come before the Attachment branch, or snippets would be attached
     * without the attachedFromPosting flag. Parcelables of any other type are ignored.
     */
    fun attachParcelable(sourceParcelable: Parcelable) {
        when (sourceParcelable) {
            is SnippetAttachment -> attach(sourceParcelable.apply { attachedFromPosting = true })
            is Good -> attach(MarketAttachment(sourceParcelable))
            is Attachment -> attach(sourceParcelable)
        }
    }

    fun attachDocument(doc: Document) {
        if (!canAttach()) return
        if (contracts?.isDocumentAttached(doc) == true) return

        callback.onAttachmentReady(DocumentAttachment(doc))
    }

    fun attach(attachment: Attachment) {
        if (!canAttach(attachment)) return

        when (attachment) {
            is LinkAttachment -> attachLink(attachment)
            is EventAttachment -> attachEvent(attachment)
            else -> callback.onAttachmentReady(attachment)
        }
    }

    fun attachVideo(video: VideoFile) {
        if (!canAttach()) return
        if (contracts?.isVideoAttached(video) == true) return

        callback.onAttachmentReady(VideoAttachment(video))
    }

    fun setContracts(contracts: PostingContracts?) {
        this.contracts = contracts
    }

    /**
     * Checks capacity itself without showing the limit message, because it is also called directly
     * by callers and by attachAttachments.
     */
    fun attachLink(attachment: LinkAttachment) {
        if (!presenter.canAttachMore()) return

        if (contracts?.hasEventAttachment() == true) return
        if (contracts?.hasSnippetAttachment() == true) return
        if (contracts?.hasLinkAttachment() == true) return

        callback.onAttachmentReady(attachment)
    }

    fun attachPhoto(photo: PhotoAttachment) {
        if (!canAttach()) return
        if (contracts?.isPhotoAttached(photo) == true) return

        callback.onAttachmentReady(photo)
    }

    fun attachPoll(poll: PollAttachment) {
        if (!canAttach()) return

        callback.onAttachmentReady(poll)
    }

    /**
     * The first link goes through attachLink's conflict checks and every other link is discarded.
     * For example, [photo, link1, link2] tries link1 and delivers [photo] as the batch.
     */
    fun attachAttachments(list: List<Attachment>) {
        if (list.isEmpty()) return
        if (!canAttach()) return

        // Only the first link is attached, separately from the rest
        val link = list.firstOrNull { it is LinkAttachment } as? LinkAttachment
        if (link != null) {
            attachLink(link)
        }

        val notLinkAttachments = list.filter { it !is LinkAttachment }
        callback.onAttachmentsReady(notLinkAttachments)
    }

    /**
     * Photos take the free slots first and videos get what is left. For example, with max 10,
     * count 7, two photos and three videos, the photos fit (9 ≤ 10), but videos give 12 > 10, so
     * the limit message is shown and one video is kept. max(…, 0) gives an empty sublist when the
     * count already exceeds the max, and the message can fire twice.
     */
    fun attachPhotosAndVideosFromDevice(photos: List<String>, videos: List<String>) {
        if (!canAttach()) {
            return
        } else if (photos.isEmpty() && videos.isEmpty()) {
            return
        }

        // Trim both lists to the free attachment slots, photos first
        val allowedPhotos = if (photos.size + presenter.attachmentsCount() > presenter.maxAttachmentsCount()) {
            onLimitExceeded()
            photos.subList(0, max(presenter.maxAttachmentsCount() - presenter.attachmentsCount(), 0))
        } else photos

        val allowedVideos = if (videos.size + presenter.attachmentsCount() + allowedPhotos.size > presenter.maxAttachmentsCount()) {
            onLimitExceeded()
            videos.subList(0, max(presenter.maxAttachmentsCount() - (presenter.attachmentsCount() + allowedPhotos.size), 0))
        } else videos

        val list = mutableListOf<Attachment>()
        // Duplicates are removed after trimming, so a skipped duplicate still uses up a slot in
        // the video calculation above.
        allowedPhotos.asSequence()
            .filterNot { contracts?.isPhotoFileAttached(it) == true }
            .mapTo(list) { PendingPhotoAttachment(it) }

        // A video is dropped whenever createPendingVideo returns null, and every video is dropped
        // while contracts is null.
        allowedVideos.asSequence()
            .mapNotNullTo(list) { contracts?.createPendingVideo(it) }

        callback.onAttachmentsReady(list)
    }

    /**
     * The list is not trimmed to the free slots; only documents already attached are removed, and
     * the batch is delivered even when it is empty.
     */
    fun attachDocuments(docs: List<Document>) {
        if (!canAttach()) return

        val list = docs.asSequence()
            .filterNot { contracts?.isDocumentAttached(it) == true }
            .map { DocumentAttachment(it) }
            .toList()
        callback.onAttachmentsReady(list)
    }

    /**
     * The items are passed on as given, minus those the contracts report as already pending.
     */
    fun attachDocumentsFromDevice(docs: List<PendingDocumentAttachment>) {
        if (!canAttach()) return

        callback.onAttachmentsReady(
            docs.asSequence()
                .filterNot { contracts?.isPendingDocumentAttached(it) == true }
                .toList()
        )
    }

    fun attachMusicTracks(tracks: List<MusicTrack>) {
        if (!canAttach()) return

        val list = tracks.asSequence()
            .filterNot { contracts?.isMusicTrackAttached(it) == true }
            .map { AudioAttachment(it) }
            .toList()
        callback.onAttachmentsReady(list)
    }

    /**
     * For example, with max 10, count 9 and three photos, 12 > 10, so the limit message is shown
     * and only the first photo is kept before duplicates are removed.
     */
    fun attachPhotosFromDevice(photos: List<String>) {
        if (photos.isEmpty()) return
        if (!canAttach()) return

        val allowedPhotos = if (photos.size + presenter.attachmentsCount() > presenter.maxAttachmentsCount()) {
            onLimitExceeded()
            photos.subList(0, max(presenter.maxAttachmentsCount() - presenter.attachmentsCount(), 0))
        } else photos

        val list = mutableListOf<Attachment>()
        for (photo in allowedPhotos) {
            if (contracts?.isPhotoFileAttached(photo) == true) continue

            list += PendingPhotoAttachment(photo)
        }
        callback.onAttachmentsReady(list)
    }

    fun attachVideos(videos: List<VideoFile>) {
        if (!canAttach()) return

        val list = videos.asSequence()
            .filterNot { contracts?.isVideoAttached(it) == true }
            .map { VideoAttachment(it) }
            .toList()
        callback.onAttachmentsReady(list)
    }

    /**
     * Uses the same slot trimming as photos. Each remaining path becomes an attachment only if the
     * contracts produce one for it.
     */
    fun attachVideosFromDevice(videos: List<String>) {
        if (videos.isEmpty()) return
        if (!canAttach()) return

        val allowedVideos = if (videos.size + presenter.attachmentsCount() > presenter.maxAttachmentsCount()) {
            onLimitExceeded()
            videos.subList(0, max(presenter.maxAttachmentsCount() - presenter.attachmentsCount(), 0))
        } else videos

        val list = mutableListOf<Attachment>()
        for (item in allowedVideos) {
            val pendingAttachment = contracts?.createPendingVideo(item)
            if (pendingAttachment != null) {
                list += pendingAttachment
            }
        }
        callback.onAttachmentsReady(list)
    }

    /**
     * The helper only reports what passed its checks; adding the attachments to the post is left
     * to the implementation.
     */
    interface AttachmentCallback {
        fun onAttachmentReady(attachment: Attachment)

        fun onAttachmentsReady(attachments: List<Attachment>)
    }
}
