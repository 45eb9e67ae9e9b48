package com.vk.api.sdk.exceptions

/** An API answer that cannot be read as what was asked for. */
class VKApiIllegalResponseException(message: String) : Exception(message)
