/*
 * Builds a search bar in code: a back icon, then a single-line query field that fills the rest of
 * the row. Callers wire the back click and read what is typed as a debounced stream of change
 * events.
 */
package com.vk.core.view.search

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import com.vtosters.lite.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/** A search bar: a back button and the query field. */
class MilkshakeSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val backView = ImageView(context)
    private val queryView = EditText(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        backView.setImageResource(R.drawable.abc_ic_ab_back_material)
        backView.contentDescription = context.getString(R.string.abc_action_bar_up_description)
        queryView.setHint(R.string.vkim_search_hint)
        queryView.setSingleLine()
        addView(backView)
        // Zero width with weight 1 gives the field all the width the back icon leaves.
        addView(queryView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Each call replaces the back icon's earlier click listener.
     */
    fun setOnBackClickListener(listener: () -> Unit) = backView.setOnClickListener { listener() }

    /** The query's changes, each once it has stayed [debounceMs] unchanged, on the main thread. */
    fun observeQueryChanges(debounceMs: Int): Observable<TextViewTextChangeEvent> =
        RxTextView.textChangeEvents(queryView).debounce(debounceMs.toLong(), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())

    /**
     * Setting the text fires a change event just as typing does, so the new query also reaches
     * observeQueryChanges once the debounce delay has passed.
     */
    fun setQuery(query: String) = queryView.setText(query)
}
