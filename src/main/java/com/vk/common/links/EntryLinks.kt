package com.vk.common.links

import android.app.Activity
import com.vk.board.BoardTopicFragment
import com.vk.bridges.PostsBridge
import com.vk.dto.narratives.Narrative
import com.vk.stories.NarrativeFragment
import com.vk.stories.StoriesController

/** Opens the stories of [narrative]; [source] tells where from. */
fun openNarrative(activity: Activity, narrative: Narrative, source: StoriesController.SourceType) {
    NarrativeFragment.Builder(narrative, source).open(activity)
}

/** Opens the post [post] ("owner_id"_"post_id") at its comment [commentId]. */
fun openPostComment(activity: Activity, post: String, commentId: String, referrer: String?) {
    val (ownerId, postId) = post.split('_').map { it.toInt() }
    PostsBridge.postsBridge().forPost(ownerId, postId).setComment(commentId.toInt()).setRef(referrer, null).open(activity)
}

/** Opens the board topic [topicId] of the group [groupId] from its comment [offset]. */
fun openTopic(activity: Activity, groupId: Int, topicId: Int, offset: Int, referrer: String?) {
    BoardTopicFragment.Builder(groupId, topicId, offset).open(activity)
}
