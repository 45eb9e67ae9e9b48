package com.vk.dto.common.actions

/** A catalog action that opens a link. */
class ActionOpenUrl
