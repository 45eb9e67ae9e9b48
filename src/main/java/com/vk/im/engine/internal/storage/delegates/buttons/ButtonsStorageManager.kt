/*
 * Receives the storage environment only at construction; keeps nothing and declares no members.
 */
package com.vk.im.engine.internal.storage.delegates.buttons

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl

class ButtonsStorageManager(env: StorageEnvironmentImpl)
