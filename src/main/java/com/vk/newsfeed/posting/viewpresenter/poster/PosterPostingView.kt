/*
 * Binds the poster editor's views (a text field, an action label, a background pager and its
 * container) to a posting presenter. Text, selection, click and page-selection events go to the
 * presenter, and the presenter pushes text, colours, backgrounds and visibility back through this
 * view. setPresenter must come before setupView, which dereferences the presenter with !! and then
 * calls onStart. A flag shared by setPosterBackgroundId and the page listener decides whether a
 * page change is reported. onDestroyView stops the presenter and nulls the view fields, after
 * which requireEditText and textSizeInPx throw.
 */
package com.vk.newsfeed.posting.viewpresenter.poster

import android.animation.Animator
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.vk.core.util.KeyboardUtils
import com.vk.core.util.Screen
import com.vk.core.view.VKViewPager
import com.vk.dto.newsfeed.entries.Poster
import com.vk.extensions.setVisible
import com.vk.newsfeed.posting.PostingContracts
import com.vk.newsfeed.posting.dto.PosterBackground
import com.vk.newsfeed.views.poster.PosterBackgroundView
import com.vk.newsfeed.views.poster.PosterEditText
import com.vtosters.lite.R
import kotlin.math.abs
import kotlin.math.roundToInt

class PosterPostingView : PostingContracts.View, View.OnClickListener {

    private var presenter: PostingContracts.Presenter? = null
    /**
     * Owned by this view and not cleared in onDestroyView, so the background list outlives the
     * views.
     */
    private val backgroundAdapter = PosterBackgroundPagerAdapter()

    private var container: FrameLayout? = null
    private var editText: PosterEditText? = null
    private var actionView: TextView? = null
    private var pager: ViewPager? = null
    /**
     * Kept so that starting a new fade can cancel the one still running.
     */
    private var animator: ViewPropertyAnimator? = null

    // When false, the next page selection is not reported to the presenter
    private var pageSelectionEnabled = false

    /**
     * Throws before setupView has run and after onDestroyView, because requireEditText uses !!.
     */
    override fun getContext(): Context {
        return requireEditText().context
    }

    override fun getPresenter(): PostingContracts.Presenter? {
        return presenter
    }

    override fun clearEditTextFocus() {
        editText?.clearFocus()
    }

    override fun selectionStart(): Int {
        return editText?.selectionStart ?: 0
    }

    override fun hideKeyboard() {
        KeyboardUtils.hideKeyboardForView(editText)
    }

    override fun setupView(view: View) {
        container = view.findViewById(R.id.poster_background)
        editText = view.findViewById<PosterEditText>(R.id.poster_edit_text)
            .also {
                // Throws if setPresenter has not been given a presenter before setupView.
                it.setSelectionChangeListener(presenter!!)
                it.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        presenter?.afterTextChanged(s)
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        presenter?.beforeTextChanged(s, start, count, after)
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        presenter?.onTextChanged(s, start, before, count)
                    }
                })
            }
        actionView = view.findViewById<TextView>(R.id.poster_action)
            ?.also { it.setOnClickListener(this) }
        pager = view.findViewById<VKViewPager>(R.id.poster_pager)
            .also {
                it.adapter = backgroundAdapter
                it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

                    override fun onPageScrollStateChanged(state: Int) {}

                    // The flag starts false, so the first selection after setup is swallowed;
                    // every selection then re-enables reporting for the next one.
                    override fun onPageSelected(position: Int) {
                        if (pageSelectionEnabled) {
                            val background = backgroundAdapter.getBackground(position)
                            if (background != null) {
                                presenter!!.onBackgroundSelected(background.id)
                            }
                        }

                        pageSelectionEnabled = true
                    }
                })
                // On each pager layout change, the text field gets the pager's width, and its
                // re-layout is posted 100 ms later instead of being requested inside this layout
                // pass.
                it.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                    editText?.let { edit ->
                        edit.setAvailableWidth(right - left)
                        edit.postDelayed(RequestLayoutTask(edit), 100L)
                    }
                }
                // Four density-independent pixels converted to pixels, used as the gap between
                // pages.
                it.pageMargin = Screen.dp(4)
            }
        presenter?.onStart()
    }

    override fun currentText(): CharSequence {
        return editText?.text ?: ""
    }

    override fun insertText(text: String) {
        // EditText reports -1 when there is no selection, and that is mapped to inserting at the
        // start; with no text field the insert is skipped because text is null.
        val selection = editText?.selectionStart ?: -1
        editText?.text?.insert(if (selection == -1) 0 else selection, text)
    }

    override fun setConstants(constants: Poster.Constants) {
        editText?.setConstants(constants)
    }

    override fun setActionText(text: String) {
        actionView
            ?.also {
                it.text = text
                // An empty string hides the label instead of showing a blank one.
                it.setVisible(text.isNotEmpty())
            }
    }

    override fun setText(text: CharSequence?) {
        editText?.setText(text)
    }

    override fun setTextColor(color: Int) {
        editText?.setTextColor(color)
    }

    override fun setCursorPosition(position: Int) {
        editText?.setSelection(position)
    }

    override fun setHintTextColor(color: Int) {
        editText?.setHintTextColor(color)
    }

    override fun setPresenter(presenter: PostingContracts.Presenter?) {
        this.presenter = presenter
    }

    override fun addBackground(background: PosterBackground) {
        backgroundAdapter.addBackground(background)
    }

    override fun setPosterBackgroundId(groupId: Int, startIndex: Int, sync: Boolean) {
        // A false sync suppresses reporting the page jump this call makes; onPageSelected turns
        // reporting back on after that one selection. The page already shown selects nothing.
        pageSelectionEnabled = sync
        // This is -1 when no background has that id, and it is passed to nearestPosition
        // unchanged.
        val position = backgroundAdapter.indexOfFirst { it.id == groupId }
        val selection = backgroundAdapter.nearestPosition(position)
        // Re-enabling here keeps the flag from staying false and swallowing the user's next swipe.
        if (selection == pager?.currentItem) pageSelectionEnabled = true
        // Scrolls smoothly only for jumps of fewer than three pages: from page 5, target 7
        // animates, while target 8 snaps.
        pager?.setCurrentItem(selection, abs((pager?.currentItem ?: 0) - selection) < 3)
    }

    override fun offsetBackgrounds(x: Float, y: Float) {
        // The offsets are negated and applied only to pager children that are PosterBackgroundView
        // instances, that is, pages currently attached.
        pager?.let {
            (0 until it.childCount)
                .mapNotNull { index -> it.getChildAt(index) as? PosterBackgroundView }
                .forEach { view -> view.setOffset(-x, -y) }
        }
    }

    /**
     * The listener runs at once when not animated, otherwise from onAnimationEnd of the fade.
     */
    override fun setContainerVisible(visible: Boolean, anim: Boolean, listener: (() -> Unit)?) {
        if (anim) {
            animateContainer(visible, listener)
        } else {
            setContainerVisible(visible)
            listener?.invoke()
        }
    }

    private fun setContainerVisible(visible: Boolean) {
        container?.setVisible(visible)
        // Alpha is set as well, so a later fade starts from the matching fully shown or fully
        // hidden value.
        container?.alpha = if (visible) 1f else 0f
    }

    private fun animateContainer(visible: Boolean, listener: (() -> Unit)?) {
        animator?.cancel()
        animator = container
            ?.animate()
            ?.setDuration(ANIMATION_DURATION)
            ?.alpha(if (visible) 1f else 0f)
            ?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) = Unit

                override fun onAnimationCancel(animation: Animator?) = Unit

                override fun onAnimationEnd(animation: Animator?) {
                    // Fading out hides the container only at the end, while fading in shows it at
                    // the start, so it stays visible for the whole fade either way.
                    if (!visible) {
                        container?.setVisible(false)
                    }

                    listener?.invoke()
                }

                override fun onAnimationStart(animation: Animator?) {
                    if (visible) {
                        container?.setVisible(true)
                    }
                }
            })
        animator?.start()
    }

    override fun setBackgrounds(backgrounds: List<PosterBackground?>) {
        backgroundAdapter.setBackgrounds(backgrounds)
        // After the list is replaced, the current page is re-resolved through nearestPosition and
        // set without animation.
        pager?.setCurrentItem(backgroundAdapter.nearestPosition(pager?.currentItem ?: 0), false)
    }

    override fun textSizeInPx(): Int {
        // textSize is a float in pixels, rounded to the nearest int; this throws when the text
        // field is null.
        return editText!!.textSize.roundToInt()
    }

    override fun setBackgroundData(id: Int, data: String) {
        backgroundAdapter.setBackgroundData(id, data)
    }

    override fun notifyBackgroundsChanged() {
        backgroundAdapter.notifyDataSetChanged()
    }

    override fun requireEditText(): EditText {
        return editText!!
    }

    override fun focusEditText() {
        editText?.requestFocus()
    }

    override fun onClick(v: View?) {
        // Only the action label registers this listener, and the id check guards against other
        // senders.
        if (v?.id == R.id.poster_action) {
            presenter?.onActionClick()
        }
    }

    override fun onDestroyView() {
        // The presenter is stopped while the views still exist, and only then are the references
        // dropped.
        presenter?.onStop()
        actionView = null
        container = null
        editText = null
        pager = null
        super<PostingContracts.View>.onDestroyView()
    }

    /**
     * Holds the text field it was posted for, so the delayed request reaches that field even if
     * the view's own reference is nulled by then.
     */
    private class RequestLayoutTask(private val editText: PosterEditText) : Runnable {
        override fun run() {
            editText.requestLayout()
        }
    }

    companion object {
        /**
         * Fade duration in milliseconds.
         */
        private const val ANIMATION_DURATION = 200L
    }
}
