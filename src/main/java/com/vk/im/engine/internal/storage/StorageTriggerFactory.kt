package com.vk.im.engine.internal.storage

/** Handed to the storages' environment with the database. */
class StorageTriggerFactory
