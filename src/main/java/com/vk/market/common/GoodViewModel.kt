package com.vk.market.common

import com.vk.dto.common.Good

/** A good as a list of goods shows it. */
open class GoodViewModel(val good: Good)
