package com.vk.music.ui.common

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.ToastUtils
import io.reactivex.Observable

/** A list row of the music screens: it inflates [layout] and shows the item [onBind] gets. */
abstract class MusicViewHolder<T>(@LayoutRes layout: Int, parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {

    var item: T? = null
        private set

    abstract fun onBind(item: T)

    fun bind(item: T, position: Int) {
        this.item = item
        onBind(item)
    }
}

abstract class MusicAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    abstract fun getItem(position: Int): T
}

object MusicUI {
    /** [observable] that shows the toast [text] once it succeeds. */
    @JvmStatic
    fun <T> withToast(observable: Observable<T>, @StringRes text: Int): Observable<T> = observable.doOnComplete { ToastUtils.showToast(text) }

    @JvmStatic
    fun <T> withToast(observable: Observable<T>, text: String): Observable<T> = observable.doOnComplete { ToastUtils.showToast(text) }
}
