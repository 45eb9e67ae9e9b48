/*
 * Checks at construction that no message is local, then on merge prepares the messages against the
 * current store version and updates them in storage inside one transaction, returning the prepared
 * list.
 */
package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.merge.MergeTask
import com.vk.im.engine.models.messages.Msg

/**
 * Обработка обновленных сообщений, полученных от сервера в виде списка [Msg],
 * и сохранение в БД
 */
internal class MsgUpdateFromServerMergeTask(val msgList: List<Msg>) : MergeTask<List<Msg>>() {

    init {
        if (msgList.any { it.isLocal() }) {
            throw IllegalArgumentException("All messages must be real")
        }
    }

    override fun onMerge(environment: ImEnvironment): List<Msg> {
        return environment.getStorageManager().transaction<List<Msg>> {
            val localStoreVersion = it.getMetaStorage().getStoreVersion()
            // This local msgList shadows the constructor property, so the prepared list, not the
            // original one, is what gets stored and returned.
            val msgList = MsgPrepareUtils.prepare(environment, msgList, localStoreVersion)
            it.getMessagesStorage().updateMessages(msgList)
            msgList
        }
    }
}
