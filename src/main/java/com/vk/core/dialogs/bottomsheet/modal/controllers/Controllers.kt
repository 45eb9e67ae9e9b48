/*
 * Holds two pieces for modal sheets: a controller that keeps a sheet's theme, listeners and peek
 * height and shows a CustomisableModalBottomSheet with them, and a toolbar view with three states.
 * The controller's setters must come before show, which copies their values onto the new sheet;
 * the sheet then calls createContent, which subclasses override to fill it. The toolbar keeps one
 * state among catalog, search and results, and updateState toggles its two rows and their parts to
 * match.
 */
package com.vk.core.dialogs.bottomsheet.modal.controllers

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.vk.core.dialogs.bottomsheet.modal.CustomisableModalBottomSheet
import com.vk.core.view.search.ModernSearchView
import com.vk.extensions.setVisible
import com.vtosters.lite.R

/** Shows a modal sheet in its theme, with its listeners and its behaviour's peek height; a subclass builds its content. */
open class BaseModalBottomSheetController {
    /** The toolbar of the sheets before the new design (the only one here). */
    var oldToolbar = false
    private var theme = 0
    private var onDismiss: DialogInterface.OnDismissListener? = null
    private var onCancel: DialogInterface.OnCancelListener? = null
    private var onKey: DialogInterface.OnKeyListener? = null
    private var behavior: BottomSheetBehavior<*>? = null
    /**
     * Set by show and null before it, so setCancelable does nothing until a sheet exists.
     */
    private var sheet: CustomisableModalBottomSheet? = null

    fun setTheme(theme: Int) {
        this.theme = theme
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        onDismiss = listener
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        onCancel = listener
    }

    fun setOnKeyListener(listener: DialogInterface.OnKeyListener?) {
        onKey = listener
    }

    fun setBehavior(behavior: BottomSheetBehavior<*>) {
        this.behavior = behavior
    }

    fun setCancelable(cancelable: Boolean) = sheet?.setCancelable(cancelable)

    fun show(activity: Activity): CustomisableModalBottomSheet {
        // A theme of 0 means none, so the activity's own theme is used; any other value wraps the
        // activity in that theme.
        val sheet = CustomisableModalBottomSheet(if (theme == 0) activity else ContextThemeWrapper(activity, theme), this)
        this.sheet = sheet
        sheet.setOnDismissListener(onDismiss)
        sheet.setOnCancelListener(onCancel)
        sheet.setOnKeyListener(onKey)
        // Only the peek height is copied from the given behavior; the behavior object itself is
        // not attached to the sheet.
        behavior?.let { sheet.behavior.peekHeight = it.peekHeight }
        sheet.show()
        return sheet
    }

    /** Builds the sheet's content into [container]. */
    open fun createContent(sheet: CustomisableModalBottomSheet, container: ViewGroup) = Unit
}

/**
 * A sheet's toolbar in two states: the catalog's (back icon, title and subtitle, an icon at the end) and the
 * search's (an icon, and the search field or, over results, a title and subtitle).
 */
class SearchToolbarModalBottomSheetController(context: Context) {

    private val leftIcon = ImageView(context).apply { id = R.id.sheet_left_icon }
    private val rightIcon = ImageView(context).apply { id = R.id.sheet_right_icon }
    private val title = TextView(context).apply { id = R.id.sheet_title }
    private val subtitle = TextView(context)
    private val searchLeftIcon = ImageView(context).apply { id = R.id.sheet_search_left_icon }
    private val searchView = ModernSearchView(context).apply { id = R.id.sheet_search_view }
    private val searchTitle = TextView(context)
    private val searchSubtitle = TextView(context)
    private val catalogRow = row(context, leftIcon, texts(context, title, subtitle), rightIcon)
    private val searchRow = row(context, searchLeftIcon, searchView, texts(context, searchTitle, searchSubtitle))
    /**
     * One of CATALOG, SEARCH or RESULTS; it starts on the catalog row.
     */
    private var state = CATALOG

    val view = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(catalogRow)
        addView(searchRow)
    }

    /**
     * Runs after view is built, since it is declared above, so the rows exist and the first state
     * shows at once.
     */
    init {
        updateState()
    }

    fun leftIcon() = leftIcon
    fun rightIcon() = rightIcon
    fun searchLeftIcon() = searchLeftIcon
    fun title() = title
    fun subtitle() = subtitle
    fun searchTitle() = searchTitle
    fun searchSubtitle() = searchSubtitle
    fun searchView() = searchView

    fun switchToCatalog() = switchTo(CATALOG)
    fun switchToSearch() = switchTo(SEARCH)
    fun switchToSearchResults() = switchTo(RESULTS)

    private fun switchTo(state: Int) {
        this.state = state
        updateState()
    }

    /** Shows the views of the current state; true while it is a search's. */
    fun updateState(): Boolean {
        // For SEARCH the catalog row hides and the search row shows its field while the result
        // texts stay hidden; for RESULTS the field hides and the texts show in that same row.
        catalogRow.setVisible(state == CATALOG)
        searchRow.setVisible(state != CATALOG)
        searchView.setVisible(state == SEARCH)
        (searchTitle.parent as ViewGroup).setVisible(state == RESULTS)
        return state != CATALOG
    }

    private fun texts(context: Context, title: TextView, subtitle: TextView) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(title)
        addView(subtitle)
    }

    private fun row(context: Context, vararg views: android.view.View) = LinearLayout(context).apply {
        // Icons keep their own width, and every other view gets width 0 with weight 1, so those
        // views share the remaining width equally.
        views.forEach { addView(it, LinearLayout.LayoutParams(if (it is ImageView) ViewGroup.LayoutParams.WRAP_CONTENT else 0, ViewGroup.LayoutParams.WRAP_CONTENT, if (it is ImageView) 0f else 1f)) }
    }

    private companion object {
        const val CATALOG = 0
        const val SEARCH = 1
        const val RESULTS = 2
    }
}
