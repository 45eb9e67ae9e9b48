package com.vk.stories

/** The stories: where they are opened from. */
object StoriesController {
    enum class SourceType { FAVE }
}
