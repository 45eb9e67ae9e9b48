package com.vk.libvideo.bottomsheet

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import com.vk.api.video.VideoGetActionLinkStats
import com.vk.core.dialogs.adapter.ModalAdapter
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.core.dialogs.bottomsheet.MenuBottomSheetAction
import com.vk.core.dialogs.bottomsheet.ModalBottomSheet
import com.vk.core.util.Dismissable
import com.vk.core.util.RxUtil
import com.vk.dto.common.VideoFile
import com.vk.libvideo.R
import com.vk.navigation.ModalDialogCallback
import io.reactivex.functions.Consumer

/** Binds a menu action's title into actions_popup_item. */
class ActionItemPresenter : ModalAdapter.Binder<MenuBottomSheetAction> {
    override fun bind(view: View, item: MenuBottomSheetAction, position: Int) = (view as TextView).setText(item.title)
}

/**
 * A sheet of lines (action, text): a click hands the line's action to [onChoice] and closes the sheet. The callback
 * hears the sheet show and go under [tag].
 */
private fun showChoices(
    context: Context,
    tag: String,
    items: List<kotlin.Pair<Int, CharSequence>>,
    callback: ModalDialogCallback,
    onChoice: (Int) -> Unit
): ModalBottomSheet {
    var sheet: ModalBottomSheet? = null
    val adapter = ModalAdapter.Builder<kotlin.Pair<Int, CharSequence>>()
        .setLayout(R.layout.actions_popup_item, LayoutInflater.from(context))
        .setBinder(object : ModalAdapter.Binder<kotlin.Pair<Int, CharSequence>> {
            override fun bind(view: View, item: kotlin.Pair<Int, CharSequence>, position: Int) {
                (view as TextView).text = item.second
            }
        })
        .setOnItemClickListener(object : ModalAdapter.OnItemClickListener<kotlin.Pair<Int, CharSequence>> {
            override fun onItemClick(view: View, item: kotlin.Pair<Int, CharSequence>, position: Int) {
                sheet?.dismiss()
                onChoice(item.first)
            }
        })
        .build()
    adapter.setItems(items)
    sheet = ModalBottomSheet.Builder(context)
        .setOnShowListener { callback.onModalShown(tag) }
        .setOnDismissListener { callback.onModalDismissed(tag) }
        .setAdapter(adapter, false)
        .show(tag)
    return sheet
}

private fun checked(text: CharSequence, checked: Boolean): CharSequence = if (checked) "✓ $text" else text

/** The video's main menu: copy the link of its file, and remove it (confirmed). */
object VideoBottomSheet {

    /** Asks whether to remove [video] (a live one when [live]); yes runs [onRemove]. */
    fun showRemoveDialog(
        activity: Activity,
        video: VideoFile,
        live: Boolean,
        callback: ModalDialogCallback,
        onRemove: () -> Unit
    ): AlertDialog {
        callback.onModalShown(TAG_REMOVE)
        return VkAlertDialog.Builder(activity)
            .setTitle(video.title)
            .setMessage(if (live) R.string.video_remove_live_message else R.string.video_remove_message)
            .setPositiveButton(R.string.video_remove) { _, _ -> onRemove() }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { callback.onModalDismissed(TAG_REMOVE) }
            .show()
    }

    /**
     * The menu of [video], opened from [referrer] ([trackCode] and [position] tell the statistics where; none are
     * kept here). Remove is offered when [canRemove] and the video is the user's.
     */
    fun show(
        activity: Activity,
        video: VideoFile,
        referrer: String?,
        trackCode: String?,
        position: Int,
        callback: ModalDialogCallback,
        canRemove: Boolean,
        onRemove: () -> Unit
    ): Dismissable {
        val link = if (video.files.size() > 0) video.files.valueAt(video.files.size() - 1) else null
        val items = listOfNotNull(
            link?.let { R.id.video_copy_link to activity.getString(R.string.video_copy_link) },
            if (canRemove && video.canEdit) R.id.remove to activity.getString(R.string.video_remove) else null
        )
        return showChoices(activity, TAG_MAIN, items, callback) { action ->
            if (action == R.id.remove) {
                showRemoveDialog(activity, video, video.live, callback, onRemove)
            } else {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(video.title, link))
            }
        }
    }

    private const val TAG_MAIN = "video_main_bottom_sheet"
    private const val TAG_REMOVE = "video_remove_dialog"
}

/** The playback settings: quality, subtitles and speed, each opening its own menu (reported by its item's id). */
object VideoSettingsBottomSheet {

    fun show(
        activity: Activity,
        qualityLabel: Int,
        needSubtitles: Boolean,
        subtitle: Pair<Int, Pair<String, String>>?,
        needSpeed: Boolean,
        @StringRes speedTitle: Int,
        listener: ModalDialogsController.Listener,
        callback: ModalDialogCallback
    ): Dismissable {
        val subtitleLabel = subtitle?.second?.first ?: activity.getString(R.string.video_subtitles_off)
        val items = listOfNotNull(
            R.id.video_settings_quality to activity.getString(R.string.video_settings_quality, qualityLabel),
            if (needSubtitles) R.id.video_settings_subtitles to activity.getString(R.string.video_settings_subtitles, subtitleLabel) else null,
            if (needSpeed) R.id.video_settings_speed to activity.getString(speedTitle) else null
        )
        return showChoices(activity, "video_settings_bottom_sheet", items, callback, listener::onAction)
    }
}

/** The qualities (picture heights) to choose from; the action reported is the quality. */
object VideoQualityBottomSheet {

    fun show(
        activity: Activity,
        selectedQuality: Int,
        qualities: List<Int>,
        listener: ModalDialogsController.Listener,
        callback: ModalDialogCallback
    ): Dismissable {
        val items = qualities.map { it to checked(activity.getString(R.string.video_quality, it), it == selectedQuality) }
        return showChoices(activity, "video_quality_bottom_sheet", items, callback, listener::onAction)
    }
}

/** The speeds to choose from; the action reported is [ACTION_SPEED] plus the speed in percent. */
object VideoSpeedBottomSheet {

    const val ACTION_SPEED = 100_000
    private val speeds = listOf(25, 50, 75, 100, 125, 150, 200)

    fun show(activity: Activity, speed: Float, listener: ModalDialogsController.Listener, callback: ModalDialogCallback): Dismissable {
        val items = speeds.map { ACTION_SPEED + it to checked("${it / 100f}x", it == Math.round(speed * 100)) }
        return showChoices(activity, "video_speed_bottom_sheet", items, callback, listener::onAction)
    }
}

/** The subtitles (track group index -> label and id) to choose from, or none; the action is [ACTION_SUBTITLES] plus the index (-1: none). */
object VideoSubtitlesBottomSheet {

    const val ACTION_SUBTITLES = 200_000

    fun show(
        activity: Activity,
        subtitle: Pair<Int, Pair<String, String>>?,
        subtitles: SparseArray<Pair<String, String>?>,
        listener: ModalDialogsController.Listener,
        callback: ModalDialogCallback
    ): Dismissable {
        val selected = subtitle?.first ?: -1
        val items = listOf(ACTION_SUBTITLES - 1 to checked(activity.getString(R.string.video_subtitles_off), selected == -1)) +
            (0 until subtitles.size()).map { i ->
                val index = subtitles.keyAt(i)
                ACTION_SUBTITLES + index to checked(subtitles.valueAt(i)?.first.orEmpty(), index == selected)
            }
        return showChoices(activity, "video_subtitles_bottom_sheet", items, callback, listener::onAction)
    }
}

/** How often the video's action link was clicked, as the server counts; the sheet shows once that is known. */
object VideoLinkStatsBottomSheet {

    fun show(context: Context, video: VideoFile, callback: ModalDialogCallback): Dismissable {
        var sheet: ModalBottomSheet? = null
        val load = VideoGetActionLinkStats(video.ownerId, video.videoId).toUiObservable().subscribe(Consumer { clicks ->
            val line = 0 to context.getString(R.string.video_link_stats, clicks)
            sheet = showChoices(context, "video_link_stats_bottom_sheet", listOf(line), callback) {}
        }, RxUtil.errorConsumer())
        return object : Dismissable {
            override fun dismiss() {
                load.dispose()
                sheet?.dismiss()
            }
        }
    }
}
