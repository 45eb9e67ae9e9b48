package com.vtosters.lite

import android.os.Bundle
import com.vk.core.fragments.BaseFragment1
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

    /** The screen may use the back press itself (BaseFragment1.canGoBackInternal). */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content)
        if ((fragment as? BaseFragment1)?.canGoBackInternal() == true) return
        super.onBackPressed()
    }
}
