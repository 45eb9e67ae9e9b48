/*
 * Builds the preview of a post an app wants to publish from one JSON object. fromJson reads the
 * entry, app, group and profile sub-objects, leaving each null when its key is missing, and the
 * getters hand them out. The app's photo comes as a list of sizes that Image keeps in two parallel
 * arrays, and getImageByWidth picks the size to show for a wanted width.
 */
package com.vk.dto.newsfeed;

import com.vk.dto.common.VerifyInfo;
import com.vk.dto.group.Group;
import com.vk.dto.newsfeed.entries.NewsEntry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The preview of a post that an app asks to publish: the post as it would show, the app, and the wall's owner
 * (the group, or the user's profile).
 */
public class PostPreviewWithInfo {

    private final NewsEntry entry;
    private final App app;
    private final Group group;
    private final Profile profile;

    public PostPreviewWithInfo(NewsEntry entry, App app, Group group, Profile profile) {
        this.entry = entry;
        this.app = app;
        this.group = group;
        this.profile = profile;
    }

    /** {entry, app: {name, photo: [{width, url}]}, group: {id, name, photo, verified}, profile: {id, name}}. */
    public static PostPreviewWithInfo fromJson(JSONObject o) {
        // A missing entry gives a null entry, and NewsEntry.fromJson also gives null for a type
        // other than post.
        JSONObject entry = o.optJSONObject("entry");
        JSONObject app = o.optJSONObject("app");
        JSONObject group = o.optJSONObject("group");
        JSONObject profile = o.optJSONObject("profile");
        Group g = null;
        if (group != null) {
            // Only id, name, photo and verified are filled; the Group's other fields stay as new
            // Group() leaves them.
            g = new Group();
            g.id = group.optInt("id");
            g.name = group.optString("name");
            g.photo = group.optString("photo", null);
            g.verifyInfo = new VerifyInfo(group.optBoolean("verified"), false);
        }
        return new PostPreviewWithInfo(entry != null ? NewsEntry.fromJson(entry) : null,
                app != null ? new App(app.optString("name"), Image.fromJson(app.optJSONArray("photo"))) : null, g,
                profile != null ? new Profile(profile.optInt("id"), profile.optString("name")) : null);
    }

    public NewsEntry getEntry() {
        return entry;
    }

    public App getApp() {
        return app;
    }

    public Group getGroup() {
        return group;
    }

    public Profile getProfile() {
        return profile;
    }

    public static class App {
        public final String name;
        public final Image photo;

        public App(String name, Image photo) {
            this.name = name;
            this.photo = photo;
        }
    }

    public static class Profile {
        public final int uid;
        public final String fullName;

        public Profile(int uid, String fullName) {
            this.uid = uid;
            this.fullName = fullName;
        }
    }

    /** A picture in several sizes. */
    public static class Image {
        private final int[] widths;
        private final String[] urls;

        Image(int[] widths, String[] urls) {
            this.widths = widths;
            this.urls = urls;
        }

        static Image fromJson(JSONArray sizes) {
            // A missing photo array gives an Image with no sizes, for which getImageByWidth
            // returns null.
            int count = sizes == null ? 0 : sizes.length();
            int[] widths = new int[count];
            String[] urls = new String[count];
            for (int i = 0; i < count; i++) {
                widths[i] = sizes.optJSONObject(i).optInt("width");
                urls[i] = sizes.optJSONObject(i).optString("url");
            }
            return new Image(widths, urls);
        }

        /** The narrowest size at least [width] wide, else the widest; null when there is none. */
        public ImageSize getImageByWidth(int width) {
            // Example: widths 100, 400, 200 and width 150. Index 0 is taken first, then 400 fits
            // while 100 does not, so 1; then 200 fits and is narrower, so 2. With width 500
            // nothing fits, so the widest, 400, wins.
            int best = -1;
            for (int i = 0; i < widths.length; i++) {
                boolean fits = widths[i] >= width;
                // A fitting size replaces the best when the best does not fit or is wider. A
                // non-fitting size replaces it only while the best does not fit either and is
                // narrower.
                if (best < 0 || (fits && (widths[best] < width || widths[i] < widths[best]))
                        || (!fits && widths[best] < width && widths[i] > widths[best])) {
                    best = i;
                }
            }
            return best < 0 ? null : new ImageSize(urls[best]);
        }
    }

    public static class ImageSize {
        private final String url;

        ImageSize(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
