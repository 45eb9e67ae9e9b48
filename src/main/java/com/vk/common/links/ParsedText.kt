package com.vk.common.links

/** A text shown short at first ([shortText], ending with a "more" link) and whole ([fullText]) once expanded. */
class ParsedText(val fullText: CharSequence?, val shortText: CharSequence?, val accessibilityText: CharSequence?)
