package com.vk.lists

/** How a list's empty view looks, where a list lets its callers choose. */
class EmptyViewConfiguration
