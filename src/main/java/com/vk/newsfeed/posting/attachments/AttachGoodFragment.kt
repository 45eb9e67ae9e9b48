/*
 * Shows a goods picker inside an inflated screen layout and returns the chosen item to the caller
 * as an activity result. Between onCreate and onDestroy the fragment registers with a
 * ResulterProvider activity, so results from launching the market app reach onActivityResult,
 * where the picker reloads. onCreateView strips the bottom sheet and decoration from the layout
 * and inserts the picker. onViewCreated then installs the toolbar as the action bar.
 */
package com.vk.newsfeed.posting.attachments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.vk.attachpicker.base.BaseAttachPickerFragment
import com.vk.core.extensions.FragmentExt
import com.vk.core.fragments.BaseFragment
import com.vk.core.ui.themes.VKThemeHelper
import com.vk.market.picker.GoodsPickerHelper
import com.vk.market.picker.GoodsPickerView
import com.vk.navigation.ActivityResulter
import com.vk.navigation.ResulterProvider
import com.vtosters.lite.R

class AttachGoodFragment : BaseFragment(), ActivityResulter {

    private lateinit var pickerView: GoodsPickerView

    /**
     * Opens the market app with request code 1000, so its return can be recognised in
     * onActivityResult.
     */
    private val openMarketAppListener: () -> Unit = {
        GoodsPickerHelper.openMarketApp(requireActivity(), MY_GOODS_REQUEST_ID)
    }

    /**
     * Non-Parcelable picks are ignored. A Parcelable pick is passed back under the extra key good
     * with RESULT_OK.
     */
    private val pickListener: (Any) -> Unit = { goods: Any ->
        if (goods is Parcelable) {
            val intent = Intent().putExtra("good", goods)
            setResult(Activity.RESULT_OK, intent)
        }
    }

    private companion object {
        private const val MY_GOODS_REQUEST_ID = 1000
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Перехватываем обратно из маркета
        if (requestCode == MY_GOODS_REQUEST_ID) {
            // The picker list is reloaded on return from the market app. The result code and data
            // are not looked at.
            pickerView.reload()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? ResulterProvider)?.registerActivityResulter(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Each removed view is detached from its own parent rather than from contentView, since it
        // may be nested deeper.
        val contentView = inflater.inflate(R.layout.attach_good_picker_layout, container, false) as ViewGroup
        // Удаляем шторку и декорейшн
        val bottomSheetView = contentView.findViewById<View>(R.id.info_bottom_sheet)
        (bottomSheetView.parent as ViewGroup).removeView(bottomSheetView)
        val decorationView = contentView.findViewById<View>(R.id.info_decoration)
        (decorationView.parent as ViewGroup).removeView(decorationView)

        pickerView = GoodsPickerView(activity!!)
        pickerView.setPickListener(pickListener)
        pickerView.setOpenMarketAppListener(openMarketAppListener)
        pickerView.reload()
        contentView.addView(
            pickerView,
            CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT).apply {
                // The scrolling behaviour lays the picker out below the app bar inside the
                // coordinator layout.
                behavior = AppBarLayout.ScrollingViewBehavior()
            }
        )
        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()
        (activity as? ResulterProvider)?.unregisterActivityResulter(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity
        // Toolbar and title setup are skipped for hosts that are not an AppCompatActivity.
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
            BaseAttachPickerFragment.setupActionBar(activity)
            activity.setTitle(R.string.market_attach_goods)
        }
        FragmentExt.setupStatusBar(this, view, !VKThemeHelper.isDarkTheme())
    }
}
