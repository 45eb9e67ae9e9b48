/*
 * Wraps an article as a parcelable attachment marked Favable. Only the article is written to the
 * parcel, and it is read back to rebuild the attachment.
 */
package com.vtosters.lite.attachments;

import android.os.Parcel;

import com.vk.dto.articles.Article;
import com.vk.dto.common.Attachment;

import shared.models.fave.items.Favable;

/** An article attached to a post. */
public class ArticleAttachment extends Attachment implements Favable {

    private final Article article;

    public ArticleAttachment(Article article) {
        this.article = article;
    }

    public Article getArticle() {
        return article;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the article is written, so createFromParcel reads exactly one parcelable back.
        dest.writeParcelable(article, flags);
    }

    public static final Creator<ArticleAttachment> CREATOR = new Creator<ArticleAttachment>() {
        @Override
        public ArticleAttachment createFromParcel(Parcel in) {
            // The Article class's loader lets the parcel find that class when unparcelling.
            return new ArticleAttachment(in.readParcelable(Article.class.getClassLoader()));
        }

        @Override
        public ArticleAttachment[] newArray(int size) {
            return new ArticleAttachment[size];
        }
    };
}
