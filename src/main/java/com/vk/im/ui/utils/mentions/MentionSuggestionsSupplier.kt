package com.vk.im.ui.utils.mentions

/** Shows the members a mention being typed may name. */
interface MentionSuggestionsSupplier {
    val isShown: Boolean

    /** The mention typed so far, without its `@`; false when not handled. */
    fun onQuery(query: String): Boolean

    /** No mention is being typed any more. */
    fun onDismiss()
}
