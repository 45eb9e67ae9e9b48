package com.vk.dto.attachments;

import android.os.Bundle;
import android.os.Parcel;

import com.vk.dto.articles.Article;
import com.vk.dto.common.Attachment;

import shared.models.fave.items.Favable;

/** A link shown as a snippet: its address and title; a link to an article carries the article (articleInfo). */
public class SnippetAttachment extends Attachment implements Favable {

    public final Link link;
    public final String title;
    public final Article articleInfo;
    /** Where the link was found, told to the page it opens. */
    public String referrer;
    /** The link was attached while writing a post (not found in one). */
    public boolean attachedFromPosting;

    public SnippetAttachment(Link link, String title, Article articleInfo) {
        this.link = link;
        this.title = title;
        this.articleInfo = articleInfo;
    }

    /** The article the link leads to, or null. */
    public Article toArticle() {
        return articleInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link.url);
        dest.writeBundle(link.params);
        dest.writeString(title);
        dest.writeParcelable(articleInfo, flags);
        dest.writeString(referrer);
        dest.writeInt(attachedFromPosting ? 1 : 0);
    }

    public static final Creator<SnippetAttachment> CREATOR = new Creator<SnippetAttachment>() {
        @Override
        public SnippetAttachment createFromParcel(Parcel in) {
            SnippetAttachment snippet = new SnippetAttachment(new Link(in.readString(), in.readBundle()), in.readString(),
                    in.readParcelable(Article.class.getClassLoader()));
            snippet.referrer = in.readString();
            snippet.attachedFromPosting = in.readInt() != 0;
            return snippet;
        }

        @Override
        public SnippetAttachment[] newArray(int size) {
            return new SnippetAttachment[size];
        }
    };

    /** An address and the extras that go with it to the page. */
    public static class Link {
        private final String url;
        private final Bundle params;

        public Link(String url, Bundle params) {
            this.url = url;
            this.params = params;
        }

        public String getUrl() {
            return url;
        }

        public Bundle getParams() {
            return params;
        }
    }
}
