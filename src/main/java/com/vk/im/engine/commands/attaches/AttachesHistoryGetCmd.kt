/*
 * Fetches one page of a dialog's attachments of one media type from the server, without storing
 * anything. The request sends the peer, the type's API code, the start offset and the page size.
 */
package com.vk.im.engine.commands.attaches

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.list
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.MediaType
import org.json.JSONObject

/** The dialog's attachments of [type] from the server, newest first: [count] of them from [offset]. */
class AttachesHistoryGetCmd(private val dialogId: Int, private val type: MediaType, private val offset: Int, private val count: Int) :
    ImEngineCmd<List<Attach>>() {
    /**
     * Each answer item holds the attachment under its own attachment key, and that nested object
     * is what Attach.parse reads.
     */
    override fun onExecute(env: ImEnvironment): List<Attach> = ImApiRequest("messages.getHistoryAttachments") { answer ->
        list((answer as JSONObject).optJSONArray("items")) { Attach.parse(it.getJSONObject("attachment")) }
    }.param("peer_id", dialogId).param("media_type", type.apiType).param("start_from", offset).param("count", count).run()
}
