package com.vk.dto.newsfeed.entries;

import com.vk.dto.articles.Article;
import com.vk.dto.attachments.SnippetAttachment;
import com.vk.dto.common.Attachment;
import com.vk.dto.common.Good;
import com.vk.dto.common.VideoFile;
import com.vk.dto.newsfeed.Flags;
import com.vk.dto.newsfeed.Owner;
import com.vtosters.lite.attachments.ArticleAttachment;
import com.vtosters.lite.attachments.MarketAttachment;
import com.vtosters.lite.attachments.PodcastAttachment;
import com.vtosters.lite.attachments.VideoAttachment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import shared.models.fave.items.Favable;

/**
 * A post of a wall. Its target type tells what opens on a tap: "post" (the post), "market" (the good it sells),
 * "reply" (a comment, under the parent post) or "topic" (a comment of a board topic).
 */
public class Post extends NewsEntry implements Favable {

    public static final int TYPE = 0;
    /** The post is a preview: it is not on any wall yet. */
    public static final int FLAG_PREVIEW = 2048;

    private final int ownerId;
    private final int postId;
    private int parentPostId;
    private int commentIndex;
    private String targetType = "post";
    private final Owner owner;
    private final Flags flags = new Flags();
    private final TextOptions textOptions = new TextOptions();
    public String text = "";
    public int date;
    public final List<Attachment> attachments = new ArrayList<>();
    /** The post this one reposts, or null. */
    public Post repost;
    public boolean isFavorite;
    public int commentsCount;

    public Post(int ownerId, int postId, Owner owner) {
        this.ownerId = ownerId;
        this.postId = postId;
        this.owner = owner;
    }

    /** A post as the API gives it: {owner_id, id, owner, text, date, target_type, ..., attachments, repost}. */
    public static Post fromJson(JSONObject o) {
        JSONObject owner = o.optJSONObject("owner");
        Post post = new Post(o.optInt("owner_id"), o.optInt("id"),
                owner != null ? Owner.fromJson(owner) : new Owner(o.optInt("owner_id"), null, null, null));
        post.text = o.optString("text");
        post.date = o.optInt("date");
        post.targetType = o.optString("target_type", "post");
        post.parentPostId = o.optInt("parent_post_id");
        post.commentIndex = o.optInt("comment_index");
        post.blocked = o.optBoolean("is_blocked");
        post.isFavorite = o.optBoolean("is_favorite");
        post.commentsCount = o.optInt("comments");
        JSONArray attachments = o.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            Attachment attachment = attachmentFromJson(attachments.optJSONObject(i));
            if (attachment != null) {
                post.attachments.add(attachment);
            }
        }
        JSONObject repost = o.optJSONObject("repost");
        if (repost != null) {
            post.repost = fromJson(repost);
        }
        return post;
    }

    /** {type, title, ...}: a video, a link, an article, a good or a podcast episode; null for another kind. */
    private static Attachment attachmentFromJson(JSONObject o) {
        String title = o.optString("title");
        switch (o.optString("type")) {
            case "video":
                VideoFile video = new VideoFile();
                video.ownerId = o.optInt("owner_id");
                video.videoId = o.optInt("id");
                video.title = title;
                return new VideoAttachment(video);
            case "link":
                return new SnippetAttachment(new SnippetAttachment.Link(o.optString("url"), null), title, null);
            case "article":
                return new ArticleAttachment(new Article(o.optInt("owner_id"), o.optInt("id"), title, o.optString("url")));
            case "market":
                Good good = new Good();
                good.owner_id = o.optInt("owner_id");
                good.id = o.optInt("id");
                good.title = title;
                return new MarketAttachment(good);
            case "podcast":
                return new PodcastAttachment(new PodcastAttachment.Episode(o.optInt("owner_id"), o.optInt("id"),
                        o.optString("access_key", null), title));
            default:
                return null;
        }
    }

    @Override
    public int getType() {
        return TYPE;
    }

    public String getTargetType() {
        return targetType;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getPostId() {
        return postId;
    }

    public int getParentPostId() {
        return parentPostId;
    }

    public int getCommentIndex() {
        return commentIndex;
    }

    public Owner getOwner() {
        return owner;
    }

    public Flags getFlags() {
        return flags;
    }

    public TextOptions getTextOptions() {
        return textOptions;
    }

    /** A post is the same post wherever it shows: same wall, same id. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Post && ((Post) other).ownerId == ownerId && ((Post) other).postId == postId;
    }

    @Override
    public int hashCode() {
        return 31 * ownerId + postId;
    }

    /** How the text shows: a long text is cut until the user opens it in full. */
    public static class TextOptions {
        private boolean collapsed = true;

        public boolean isCollapsed() {
            return collapsed;
        }

        public void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }
    }
}
