package com.vk.im.engine.internal.storage.models

import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.dialogs.DialogsFilter

/** How far the dialogs list of [filter] is stored: down to [weight], complete or not. */
data class DialogsHistoryMetaStorageModel(
    val filter: DialogsFilter,
    val weight: Weight,
    val isComplete: Boolean,
    val pinnedCount: Int
)
