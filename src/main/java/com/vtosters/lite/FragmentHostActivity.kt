package com.vtosters.lite

import android.os.Bundle
import com.vk.navigation.Navigator

/** Shows the one screen its intent names (see [Navigator]); it ends when the intent names none. */
open class FragmentHostActivity : VKActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = Navigator.createFragment(this, intent)
            if (fragment == null) {
                finish()
                return
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        }
    }
}
