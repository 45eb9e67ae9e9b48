/*
 * Creates and hands out popup delegates for one context, grouped by area, each built lazily on
 * first use. Every delegate created here gets the same context and the same PopupScheduler
 * instance. updateAll pushes an update to the delegates, and the accessor methods return the
 * cached delegate for each area.
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.content.Context
import androidx.annotation.UiThread

/**
 * Отвечает за создание и открытие всех всплываших элементов( popup-ов) в рамках одного [context]
 */
@UiThread
class PopupVc(context: Context) {

    /**
     * Created eagerly, unlike the delegates, so every delegate built later receives this one
     * instance.
     */
    private val scheduler = PopupScheduler()

    /**
     * Lazy: the delegate is built on first access, through its accessor or updateAll, and reused
     * afterwards.
     */
    private val common by lazy { DelegateCommon(context, scheduler) }

    private val account by lazy { DelegateAccount(context, scheduler) }

    private val contacts by lazy { DelegateContacts(context, scheduler) }

    private val dialogs by lazy { DelegateDialogs(context, scheduler) }

    private val pinnedMsg by lazy { DelegatePinnedMsg(context, scheduler) }

    private val conversationBar by lazy { DelegateConversationBar(context, scheduler) }

    private val chats by lazy { DelegateChats(context, scheduler) }

    private val msg by lazy { DelegateMsg(context, scheduler) }

    private val spans by lazy { DelegateSpans(context, scheduler) }

    private val share by lazy { DelegateShare(context, scheduler) }

    private val attaches by lazy { DelegateAttaches(context, scheduler) }

    private val msgRequests by lazy { DelegateMsgRequests(context, scheduler) }

    private val searches by lazy { DelegateSearches(context, scheduler) }

    private val debug by lazy { DelegateDebug(context, scheduler) }

    /**
     * Reading each lazy property here builds any delegate not yet created, so this call
     * instantiates every delegate it touches. common is the one refreshed through refresh() rather
     * than update().
     */
    fun updateAll() {
        common.refresh()
        account.update()
        dialogs.update()
        pinnedMsg.update()
        conversationBar.update()
        chats.update()
        msg.update()
        spans.update()
        share.update()
        attaches.update()
        msgRequests.update()
        searches.update()
        debug.update()
    }

    /**
     * Returns the cached lazy instance, so repeated calls give the same delegate.
     */
    fun account() = account

    fun common() = common

    fun dialogs() = dialogs

    fun pinnedMsg() = pinnedMsg

    fun conversationBar() = conversationBar

    fun chats() = chats

    fun msg() = msg

    fun spans() = spans

    fun share() = share

    fun attaches() = attaches

    fun msgRequests() = msgRequests

    fun searches() = searches

    fun debug() = debug
}
