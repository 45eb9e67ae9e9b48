package com.vk.extensions

import android.app.Activity
import com.vk.navigation.VKNavigationDelegateProvider

/** The activity's navigation delegate, when it shows screens through one. */
fun Activity.getNavigationDelegate(): VKNavigationDelegateProvider.Delegate? =
    (this as? VKNavigationDelegateProvider)?.getDelegate()
