package com.vk.market.picker

import com.vk.dto.common.Good
import com.vk.market.common.GoodViewModel

/** A good the user saved. */
class FaveGoodViewModel(good: Good) : GoodViewModel(good)
