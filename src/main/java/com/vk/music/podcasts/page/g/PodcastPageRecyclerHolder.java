package com.vk.music.podcasts.page.g;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/** A row of the podcast page: it inflates its layout and shows the item bound last (null before the first). */
public abstract class PodcastPageRecyclerHolder<T> extends RecyclerView.ViewHolder {

    protected T item;

    public PodcastPageRecyclerHolder(@LayoutRes int layout, ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    public final void onBind(T item) {
        this.item = item;
        bind(item);
    }

    public abstract void bind(T item);

    protected String getString(int id) {
        return itemView.getContext().getString(id);
    }

    protected Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(itemView.getContext(), id);
    }
}
