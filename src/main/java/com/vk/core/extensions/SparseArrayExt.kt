package com.vk.core.extensions

import android.util.SparseArray

fun <T> SparseArray<T>.containsKey(key: Int): Boolean = indexOfKey(key) >= 0
