/*
 * Shows an image decoded off the main thread, with the placeholder shown until the bitmap arrives.
 * Each source setter calls load. load cancels the running load, shows the placeholder, picks a
 * local file or the largest remote size, and decodes it on the io scheduler. The bitmap is set on
 * the main thread.
 */
package com.vk.im.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.Postprocessor;
import com.vk.im.engine.models.Image;
import com.vk.im.engine.models.ImageList;
import com.vk.log.L;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * An image loaded from its link (the largest of its sizes; a local file first when given), showing the
 * [placeholder] until then; a [postProcessor] (a blur) works on the loaded bitmap.
 */
public class FrescoImageView extends AppCompatImageView {
    private Drawable placeholder;
    private Postprocessor postProcessor;
    private List<Image> remoteImage = Collections.emptyList();
    private String localImage;
    private Disposable loading;

    public FrescoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(Drawable placeholder) {
        // The shown drawable is swapped only when nothing or the old placeholder is shown, so a
        // loaded bitmap stays.
        if (getDrawable() == null || getDrawable() == this.placeholder) {
            setImageDrawable(placeholder);
        }
        this.placeholder = placeholder;
    }

    public Postprocessor getPostProcessor() {
        return postProcessor;
    }

    public void setPostProcessor(Postprocessor postProcessor) {
        this.postProcessor = postProcessor;
    }

    public void setCorners(int radius) {
        // Only the sign of the radius is used here: a positive radius turns on clipping to the
        // view's outline.
        setClipToOutline(radius > 0);
    }

    public void setCornerRadius(int radius) {
        setCorners(radius);
    }

    public void setRemoteImage(ImageList images) {
        setRemoteImage(images.getImages());
    }

    public void setRemoteImage(List<Image> images) {
        remoteImage = images;
        load();
    }

    /** The file (a path or a link) of an image not uploaded yet; null: none. */
    public void setLocalImage(String image) {
        localImage = image;
        load();
    }

    public List<Image> getRemoteImage() {
        return remoteImage;
    }

    private void load() {
        // Disposing the last load keeps its bitmap from arriving after a newer source has been
        // chosen.
        if (loading != null) {
            loading.dispose();
        }
        setImageDrawable(placeholder);
        Image largest = new ImageList(remoteImage).largest();
        String url = localImage != null ? Uri.fromFile(new java.io.File(localImage)).toString() : largest != null ? largest.getUrl() : null;
        if (url == null) {
            return;
        }
        // The postprocessor is read once here, so a later setPostProcessor does not change a
        // running load.
        Postprocessor processor = postProcessor;
        loading = Observable.fromCallable(() -> decode(url, processor))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setImageBitmap, e -> L.error("Image not loaded: " + url, e));
    }

    private static Bitmap decode(String url, Postprocessor processor) throws Exception {
        Bitmap bitmap;
        // java.net.URL opens file and http(s) links alike. If the stream does not decode,
        // decodeStream returns null, the copy then throws, and the subscriber logs the error.
        try (InputStream in = new URL(url).openStream()) {
            // The copy is a mutable ARGB_8888 bitmap, which process edits in place.
            bitmap = BitmapFactory.decodeStream(in).copy(Bitmap.Config.ARGB_8888, true);
        }
        // Only a BasePostprocessor is run. If it fails, the failure is logged and the bitmap is
        // returned as it stands.
        if (processor instanceof BasePostprocessor) {
            try {
                ((BasePostprocessor) processor).process(bitmap);
            } catch (Throwable e) {
                L.error("Image not processed: " + url, e);
            }
        }
        return bitmap;
    }
}
