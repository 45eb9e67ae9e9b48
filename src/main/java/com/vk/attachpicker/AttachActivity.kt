package com.vk.attachpicker

import com.vtosters.lite.FragmentHostActivity

/** Hosts a picker screen that brings its own toolbar (its theme has no action bar); up closes it. */
class AttachActivity : FragmentHostActivity() {

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
