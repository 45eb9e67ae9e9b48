/*
 * Holds an article's owner, id, title and address as final fields, and carries them through a
 * Parcel so an article can pass between screens.
 */
package com.vk.dto.articles;

import android.os.Parcel;
import android.os.Parcelable;

/** An article: whose it is, its id, title and the address it reads at. */
public class Article implements Parcelable {

    public final int ownerId;
    public final int id;
    public final String title;
    public final String url;

    public Article(int ownerId, int id, String title, String url) {
        this.ownerId = ownerId;
        this.id = id;
        this.title = title;
        this.url = url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ownerId);
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads line up with writeToParcel's
            // order: ownerId, id, title, url. Changing either order mixes up the fields.
            return new Article(in.readInt(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
