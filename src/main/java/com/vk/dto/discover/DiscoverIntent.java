package com.vk.dto.discover;

/** Why the discover feed is asked for: RELOAD, its first page anew. */
public enum DiscoverIntent {
    RELOAD
}
