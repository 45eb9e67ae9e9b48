package com.vk.im.engine.utils.extensions

import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachDeleted

/** Whether every attachment was removed by its owner. */
fun List<Attach>.allDeleted(): Boolean = all { it is AttachDeleted }
