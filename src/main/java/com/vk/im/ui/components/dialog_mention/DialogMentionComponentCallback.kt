package com.vk.im.ui.components.dialog_mention

import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Suggestion

interface DialogMentionComponentCallback {
    /** The members the latest query found (none: the list is empty). */
    fun onSuggestionLoaded(suggestion: Suggestion)

    fun onMemberSelected(member: Member, profilesInfo: ProfilesInfo)
}
