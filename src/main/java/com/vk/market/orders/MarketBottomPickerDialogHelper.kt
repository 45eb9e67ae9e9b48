/*
 * Builds a bottom sheet holding a scrolling vertical list: a header row with the title and an
 * optional button, then one row per entry, bold when that entry is selected.
 */
package com.vk.market.orders

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.vk.core.dialogs.bottomsheet.ModalBottomSheet
import com.vk.core.util.Screen

/** A sheet to choose one of a list of entries; above them, the title and a button. Any choice closes it. */
object MarketBottomPickerDialogHelper {

    fun show(context: Context, entries: List<MarketBottomPickerDialogItem>, title: String?, titleButton: String?, callback: (() -> Unit)?) {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The sheet is shown first because each row's click listener needs it to dismiss; rows
        // added afterwards still appear in the shown list.
        val sheet = ModalBottomSheet.Builder(context).setView(ScrollView(context).apply { addView(list) }).show()
        fun row(text: String?, bold: Boolean, onClick: (() -> Unit)?) = TextView(context).apply {
            this.text = text
            setPadding(Screen.dp(16), Screen.dp(12), Screen.dp(16), Screen.dp(12))
            if (bold) setTypeface(typeface, Typeface.BOLD)
            // Dismissal comes before the action. Rows without an action get no listener and don't
            // respond to clicks.
            onClick?.let { action -> setOnClickListener { sheet.dismiss(); action() } }
        }
        val header = LinearLayout(context)
        // Width 0 with weight 1 lets the title take whatever space the button leaves.
        header.addView(row(title, true, null), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The button appears only when it has a label; with a null callback it cannot be clicked.
        if (titleButton != null) header.addView(row(titleButton, false, callback))
        list.addView(header)
        entries.forEach { list.addView(row(it.title, it.selected, it.onClick)) }
    }
}
