/*
 * Builds the sheet's views once in the constructor, and builds the dialog lazily on the first
 * show. Later shows reuse both. setContent replaces the content frame's single child, so each
 * page's view takes the previous one's place. The caption's text and visibility are read from the
 * callback only while the dialog is first being built. Every dismissal passes through onDismissed,
 * which runs any pending end action once and clears it before the close callbacks.
 */
package com.vk.im.ui.components.msg_send.picker

import android.app.Activity
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vk.core.util.Screen
import com.vk.core.util.TextWatcherAdapter
import com.vk.extensions.setVisible
import com.vk.im.ui.R

/**
 * The picker's sheet (a bottom sheet dialog): the page's content, a caption field and the action button. It tells
 * [callback] of the clicks, the caption's changes, the sheet's slides and the back press; once dismissed, the action
 * [hide] was given runs first, then [Callback.onClose] and [Callback.onDestroyView].
 */
class PickerVc(private val activity: Activity, private val callback: Callback) {

    interface Callback {
        fun onSlideOffsetChanged(offset: Float)

        /** True when the press was used. */
        fun onBackPressed(): Boolean

        fun isCaptionEnabled(): Boolean

        fun getCaption(): CharSequence

        fun onActionBtnLongClick(view: View)

        fun onActionBtnClick()

        fun onClose()

        fun onCaptionChanged(text: CharSequence)

        /** The sheet's height (its peek height) for [height]. */
        fun adjustHeight(height: Int): Int

        fun onDestroyView()
    }

    /**
     * These views live as long as this object and are added to the sheet layout on the first show.
     */
    private val content = FrameLayout(activity)
    private val caption = EditText(activity)
    private val actionBtn = Button(activity)
    private var dialog: BottomSheetDialog? = null
    /**
     * Set only by hide(endAction) while the dialog is showing; consumed and cleared when the
     * dismissal arrives.
     */
    private var endAction: (() -> Unit)? = null

    init {
        caption.setHint(R.string.vkim_picker_caption)
        actionBtn.setText(R.string.vkim_send)
        actionBtn.setOnClickListener { callback.onActionBtnClick() }
        actionBtn.setOnLongClickListener {
            callback.onActionBtnLongClick(it)
            true
        }
        caption.addTextChangedListener(object : TextWatcherAdapter() {
            // Fires on every edit, including the setText in show, so the callback also receives
            // the starting caption.
            override fun afterTextChanged(s: Editable) = callback.onCaptionChanged(s)
        })
    }

    fun getContentContainer(): ViewGroup? = content

    fun setContent(view: View, captionEnabled: Boolean) {
        content.removeAllViews()
        content.addView(view)
        // The visibility follows the flag of the new page, overriding what show set from the
        // callback.
        caption.setVisible(captionEnabled)
    }

    fun show() {
        // Only the first call builds the dialog; later calls reshow it, and the caption keeps
        // whatever was typed.
        if (dialog == null) {
            caption.setText(callback.getCaption())
            caption.setVisible(callback.isCaptionEnabled())
            val sheet = LinearLayout(activity)
            sheet.orientation = LinearLayout.VERTICAL
            sheet.addView(content)
            sheet.addView(caption)
            sheet.addView(actionBtn)
            dialog = object : BottomSheetDialog(activity) {
                override fun onBackPressed() {
                    // The page gets the back press first. Only if it declines does the dialog
                    // handle it, which dismisses the sheet.
                    if (!callback.onBackPressed()) super.onBackPressed()
                }
            }.apply {
                setContentView(sheet)
                // The callback is given half the screen height (on a 2000 px screen, 1000), and
                // its answer becomes the peek height.
                behavior.peekHeight = callback.adjustHeight(Screen.height() / 2)
                behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {}

                    override fun onSlide(bottomSheet: View, slideOffset: Float) = callback.onSlideOffsetChanged(slideOffset)
                })
                // Both user dismissals and calls to hide end here, so the close callbacks run on
                // every dismissal.
                setOnDismissListener { onDismissed() }
            }
        }
        dialog!!.show()
    }

    private fun onDismissed() {
        // Clearing right after invoking means the action runs at most once; a later plain dismiss
        // will not run it again.
        endAction?.invoke()
        endAction = null
        callback.onClose()
        callback.onDestroyView()
    }

    fun hide() {
        dialog?.dismiss()
    }

    /** Hides the sheet, then runs [endAction]. */
    fun hide(endAction: () -> Unit) {
        // When the sheet is not showing, no dismiss event will come, so the action runs at once
        // instead of waiting.
        if (dialog?.isShowing != true) return endAction()
        this.endAction = endAction
        hide()
    }

    fun getCaption(): CharSequence = caption.text
}
