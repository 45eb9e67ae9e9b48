package com.vk.dto.newsfeed.entries

/** A post shown as a poster: its text over a background. */
class Poster {

    /** A poster's text: [maxLength] characters at most, sized from [maxTextSize] down to [minTextSize] px to fit [maxLines] lines. */
    class Constants(val minTextSize: Int, val maxTextSize: Int, val maxLines: Int, val maxLength: Int)
}
