package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.Validation
import com.vk.im.engine.internal.merge.MergeTask
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgHistoryOnServerIsEmpty

/**
 * Обработка массива сообщений, полученных от сервера в виде списка [com.vk.im.engine.models.messages.Msg],
 * и сохранение в БД
 */
internal class MsgHistoryFromServerMergeTask : MergeTask<List<Msg>> {

    private val dialogId: Int
    private val anchorMsgVkId: Int
    private val msgList: List<Msg>
    private val markBeforeFlag: Boolean?
    private val markAfterFlag: Boolean?
    private val fetchBefore: Boolean
    private val fetchAfter: Boolean

    /**
     * The single-message form anchors on that message, so msgList holds just it, both fetch flags
     * stay false and both mark flags stay null.
     */
    constructor(msg: Msg) : this(Builder().setDialogId(msg.getDialogId()).setAnchorMessage(msg))

    private constructor(b: Builder) {
        if (!Validation.isValidDialogId(b.dialogId)) {
            throw IllegalArgumentException("Illegal dialogId value: ${b.dialogId}")
        }

        if (!Validation.isValidMsgVkId(b.anchorMsgVkId)) {
            throw IllegalArgumentException("Illegal anchorMsgVkId value: " + b.anchorMsgVkId)
        }

        // An empty msgList passes both checks, because any() on an empty list is false; onMerge
        // then takes the empty-history path.
        if (b.msgList.any { it.isLocal() }) {
            throw IllegalArgumentException("Illegal msgList value (contains local messages): " + b.msgList)
        }

        if (b.msgList.any { it.getDialogId() != b.dialogId }) {
            throw IllegalArgumentException("Illegal msgList value (contains messages from different dialogs): " + b.msgList)
        }

        dialogId = b.dialogId
        anchorMsgVkId = b.anchorMsgVkId
        msgList = b.msgList
        markBeforeFlag = b.markBeforeFlag
        markAfterFlag = b.markAfterFlag
        fetchBefore = b.isFetchBefore
        fetchAfter = b.isFetchAfter
    }

    /**
     * Обновление диапазона истории диалога [dialogId] в хранилище сообщений.

     * @param environment [ImEnvironment]
     * @param dialogId идентификатор диалога
     * @param startIndex левый индекс для update
     * @param endIndex правый индекс для update
     */
    private fun updateHistoryRange(environment: ImEnvironment, dialogId: Int, startIndex: Int, endIndex: Int) {
        environment.getStorageManager().getMessagesStorage().updateHistoryRange(dialogId, startIndex, endIndex)
    }

    /**
     * Обновление диапазона весов истории диалога [dialogId] в хранилище сообщений.
     * [environment] ImEnvironment
     * [dialogId] идентификатор диалога
     * [fromWeight] нижняя граница диапазона
     * [toWeight] верхняя граница диапазона
     */
    private fun updateWeightRange(environment: ImEnvironment, dialogId: Int, fromWeight: Weight, toWeight: Weight) {
        environment.getStorageManager().getMessagesStorage().updateWeightRange(dialogId, fromWeight, toWeight,
                0, false, false)
    }

    /**
     * Применение заданных [markBeforeFlag] и [markAfterFlag]. Если для
     * [markBeforeFlag] или [markAfterFlag] значение не задано (==null), и при этом [fetchBefore] или [fetchAfter] == false, то
     * реализуется обработка сообщений [com.vk.im.engine.internal.merge.messages.SpaceUtils]
     *
     * @param environment [ImEnvironment]
     * @param dialogId идентификатор диалога
     * @param msgList список [com.vk.im.engine.models.messages.Msg]
     * @param markBeforeFlag явное значение флага для первого сообщения
     * @param markAfterFlag явное значение флага для последнего сообщения
     * @param fetchBefore при *true* флаг первого сообщения сбрасывается, если он не задан явно
     * @param fetchAfter при *true* флаг последнего сообщения сбрасывается, если он не задан явно
     */
    private fun applyFlagsToMsgs(environment: ImEnvironment,
                                 dialogId: Int, msgList: List<Msg>,
                                 markBeforeFlag: Boolean?,
                                 markAfterFlag: Boolean?,
                                 fetchBefore: Boolean,
                                 fetchAfter: Boolean) {
        // first() and last() throw NoSuchElementException on an empty list, so callers must pass
        // at least one message.
        val msgFirst = msgList.first()
        val msgLast = msgList.last()

        // Флаги на время отсутствуют
        val isBeforeUndefined = markBeforeFlag == null && !fetchBefore
        val isAfterUndefined = markAfterFlag == null && !fetchAfter

        // Если флаги на время отсутствуют, то алгоритм пытается их вычислить
        val spaceBefore: Boolean
        val spaceAfter: Boolean
        // Only the undefined side is read below. A side that has an explicit flag or a fetch is
        // decided by the when blocks, so the true assigned to it is never consulted.
        if (isBeforeUndefined || isAfterUndefined) {
            if (msgList.size == 1) {
                // Когда всего в ответе одно сообщение, флаги вычисляются по его весу
                val weight = msgFirst.getWeight()
                if (isBeforeUndefined && isAfterUndefined) {
                    val spaceResult = SpaceUtils.checkSpaceAround(environment, dialogId, weight)
                    spaceBefore = spaceResult.hasSpaceBefore()
                    spaceAfter = spaceResult.hasSpaceAfter()
                } else if (isBeforeUndefined) {
                    spaceAfter = true
                    spaceBefore = SpaceUtils.checkSpaceBefore(environment, dialogId, weight)
                } else {
                    spaceBefore = true
                    spaceAfter = SpaceUtils.checkSpaceAfter(environment, dialogId, weight)
                }
            } else {
                // Short-circuit: SpaceUtils is queried only for an undefined side, before the
                // first message's weight or after the last one's.
                spaceBefore = !isBeforeUndefined || SpaceUtils.checkSpaceBefore(environment, dialogId, msgFirst.getWeight())
                spaceAfter = !isAfterUndefined || SpaceUtils.checkSpaceAfter(environment, dialogId, msgLast.getWeight())
            }
        } else {
            spaceBefore = true
            spaceAfter = true
        }

        // Priority: an explicit flag wins, then a fetch in that direction forces false, and only
        // otherwise is the computed value used.
        msgFirst.setHasSpaceBefore(when {
            markBeforeFlag != null -> markBeforeFlag // Explicit
            fetchBefore -> false // implicit
            else -> spaceBefore // implicit
        })

        msgLast.setHasSpaceAfter(when {
            markAfterFlag != null -> markAfterFlag // Explicit
            fetchAfter -> false // implicit
            else -> spaceAfter // implicit
        })
    }

    /**
     * Создается [com.vk.im.engine.models.messages.MsgHistoryOnServerIsEmpty]
     * и сохраняется в хранилище сообщений
     *
     * @param environment [ImEnvironment]
     * @param dialogId идентификатор диалога
     * @param isBothDirection *true*, если заданы и [fetchBefore], и [fetchAfter]
     * @param maxoutboxStoreVersion значение версии хранилища
     */
    private fun saveEmptyHistory(environment: ImEnvironment, dialogId: Int, isBothDirection: Boolean, maxoutboxStoreVersion: Int) {
        val model = MsgHistoryOnServerIsEmpty(dialogId, isBothDirection, maxoutboxStoreVersion)
        environment.getStorageManager().getMessagesStorage().putHistoryOnServerIsEmpty(model)
    }

    /**
     * @param environment [ImEnvironment]
     * @param msgList список [com.vk.im.engine.models.messages.Msg]
     */
    private fun saveMessages(environment: ImEnvironment, msgList: List<Msg>) {
        environment.getStorageManager().getMessagesStorage().putMessages(msgList)
    }

    private fun mergeWithEmptyHistory(environment: ImEnvironment): List<Msg> {
        // The store version is read in the same transaction as the range updates, so the saved
        // marker matches the writes.
        environment.getStorageManager().transaction { manager ->
            val maxoutboxStoreVersion = manager.getMetaStorage().getStoreVersion()
            val startMessageEntry = manager.getMessagesStorage().getHistoryEntry(anchorMsgVkId)
            val closestMessages = manager.getMessagesStorage().getNearestHistoryEntries(dialogId, anchorMsgVkId)

            if (fetchBefore) {
                val fromWeight = Weight.start()
                // Upper bound fallback chain: the anchor's stored weight, else the first nearest
                // entry's weight, else Weight.end(), which covers the whole history.
                val toWeight = startMessageEntry?.getWeight()
                    ?: closestMessages.before?.getWeight()
                    ?: Weight.end()
                updateWeightRange(environment, dialogId, fromWeight, toWeight)
                updateHistoryRange(environment, dialogId, 1, anchorMsgVkId)
            }
            if (fetchAfter) {
                // Lower bound fallback chain: the anchor's stored weight, else the second nearest
                // entry's weight, else Weight.start().
                val fromWeight = startMessageEntry?.getWeight()
                    ?: closestMessages.after?.getWeight()
                    ?: Weight.start()
                val toWeight = Weight.end()
                updateWeightRange(environment, dialogId, fromWeight, toWeight)
                updateHistoryRange(environment, dialogId, anchorMsgVkId, Int.MAX_VALUE)
            }
            val isBothDirection = fetchBefore && fetchAfter
            saveEmptyHistory(environment, dialogId, isBothDirection, maxoutboxStoreVersion)
        }
        return emptyList()
    }

    private fun mergeWithNonEmptyHistory(environment: ImEnvironment): List<Msg> {
        // Sorting by vkId makes first() the lowest id and last() the highest, which the range
        // bounds below rely on.
        val sortedMsgList = msgList.sortedBy { it.getVkId() }
        return environment.getStorageManager().transaction { manager ->
            val maxoutboxStoreVersion = manager.getMetaStorage().getStoreVersion()
            val finalMsgList = MsgPrepareUtils.prepare(environment, sortedMsgList, maxoutboxStoreVersion)

            applyFlagsToMsgs(environment, dialogId, finalMsgList, markBeforeFlag, markAfterFlag,
                    fetchBefore, fetchAfter)

            // Рассчитываем фактический интервал расположения [finalMsgList] в истории диалога
            val startWeight = Weight(finalMsgList.first())
            val endWeight = Weight(finalMsgList.last())
            val startMsgId = finalMsgList.first().getVkId()
            val endMsgId = finalMsgList.last().getVkId()

            // A single message spans no interval of its own, so only the fetch extensions below
            // apply.
            if (finalMsgList.size > 1) {
                updateWeightRange(environment, dialogId, fromWeight = startWeight, toWeight = endWeight)
                updateHistoryRange(environment, dialogId, startMsgId, endMsgId)
            }

            if (fetchBefore) {
                // Дополняем вес массивом от бесконечности до самого раннего сообщения
                updateWeightRange(environment, dialogId, fromWeight = Weight.start(), toWeight = startWeight)
                // The id range stops just short of the first message. For example, startMsgId 100
                // gives ids 1..99.
                updateHistoryRange(environment, dialogId, 1, startMsgId - 1)
            }
            if (fetchAfter) {
                // Дополняем вес массивом от самого позднего сообщения до бесконечности
                updateWeightRange(environment, dialogId, fromWeight = endWeight, toWeight = Weight.end())
                // The id range starts just past the last message. For example, endMsgId 250 gives
                // ids 251..Int.MAX_VALUE.
                updateHistoryRange(environment, dialogId, endMsgId + 1, Int.MAX_VALUE)
            }

            // Messages are written after the ranges in the same transaction, so a failure leaves
            // neither written.
            saveMessages(environment, finalMsgList)

            val isBothDirection = false
            saveEmptyHistory(environment, dialogId, isBothDirection, maxoutboxStoreVersion)

            finalMsgList
        }
    }

    /**
     * Any exception is reported wrapped in a RuntimeException, then the original is rethrown
     * unchanged to the caller.
     */
    override fun onMerge(environment: ImEnvironment): List<Msg> {
        try {
            return if (msgList.isEmpty()) {
                mergeWithEmptyHistory(environment)
            } else {
                mergeWithNonEmptyHistory(environment)
            }
        } catch (ex: Exception) {
            environment.getConfig().getErrorReporter().report(RuntimeException("MsgHistoryFromServerMerge failure!", ex))
            throw ex
        }
    }

    internal class Builder {
        /**
         * Unset defaults (0 and -1) reach the validation in the private constructor; build()
         * throws IllegalArgumentException when it rejects them.
         */
        var dialogId: Int = 0
            private set   // Обязателен
        var anchorMsgVkId: Int = -1
            private set   // Обязателен. Идентификатор сообщения относительно которого загружается массив
        var msgList: List<Msg> = ArrayList(0)
            private set         // Сообщения относятся к одному диалогу и не содержат локальных (не определенных на сервере)
        var markBeforeFlag: Boolean? = null
            private set         // Явное значение флага для первого сообщения
        var markAfterFlag: Boolean? = null
            private set         // Явное значение флага для последнего сообщения
        var isFetchBefore: Boolean = false
            private set         // Долистывание вверх
        var isFetchAfter: Boolean = false
            private set         // Долистывание вниз

        /**
         * Установка id диалога

         * @param dialogId id диалога
         * @return [Builder]
         */
        fun setDialogId(dialogId: Int): Builder {
            this.dialogId = dialogId
            return this
        }

        /**
         * Установка сообщения и его id

         * @param msg [com.vk.im.engine.models.messages.Msg]
         * @return [Builder]
         */
        fun setAnchorMessage(msg: Msg): Builder {
            // This replaces any earlier list with a single-element list holding the anchor.
            msgList = mutableListOf(msg)
            anchorMsgVkId = msg.getVkId()
            return this
        }

        /**
         * Установка состояния после

         * @param markAfterFlag Boolean
         * @return [Builder]
         */
        fun setMarkAfterFlag(markAfterFlag: Boolean?): Builder {
            this.markAfterFlag = markAfterFlag
            return this
        }

        /**
         * Установка данных о сообщении

         * @param msgList список [com.vk.im.engine.models.messages.Msg]
         * @param anchorMsgVkId id сообщения
         * @return [Builder]
         */
        fun setMsgListAndAnchor(msgList: List<Msg>, anchorMsgVkId: Int): Builder {
            // The list is kept by reference, so the caller's later changes to it are seen by the
            // task.
            this.msgList = msgList
            this.anchorMsgVkId = anchorMsgVkId
            return this
        }

        /**
         * Установка состояния долистывания вверх

         * @param fetchBefore boolean
         * @return [Builder]
         */
        fun setFetchBefore(fetchBefore: Boolean): Builder {
            this.isFetchBefore = fetchBefore
            return this
        }

        fun build(): MsgHistoryFromServerMergeTask {
            return MsgHistoryFromServerMergeTask(this)
        }

        /**
         * Установка состояния долистывания вниз

         * @param fetchAfter boolean
         * @return [Builder]
         */
        fun setFetchAfter(fetchAfter: Boolean): Builder {
            this.isFetchAfter = fetchAfter
            return this
        }
    }
}
