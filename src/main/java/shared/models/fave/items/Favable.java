package shared.models.fave.items;

/** Something the user can keep in the bookmarks: a post, a good, an article, a link, a video, a podcast, a narrative. */
public interface Favable {
}
