/*
 * Shows a group cart's checkout form and passes every user action to its presenter. The presenter
 * is made in onCreate from the group id argument and asked to load the settings once the view
 * exists; it answers through showDeliveryInfo. The form is rebuilt only when the list of field
 * prompts changes; otherwise the existing inputs get their values and errors in place. Delivery,
 * city, selection, typed text, the text committed on focus loss and the order button each call
 * their own presenter method. Error codes become toasts.
 */
package com.vk.market.orders.checkout

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.Screen
import com.vk.core.util.TextWatcherAdapter
import com.vk.core.util.ToastUtils
import com.vk.extensions.bindTo
import com.vk.navigation.Navigator
import com.vk.navigation.NavigatorKeys
import com.vtosters.lite.R
import io.reactivex.disposables.Disposable

/**
 * The checkout of a group's cart: the way of delivery and its order form, then the order placed. Each input is
 * tagged with its field's prompt; the delivery's with "delivery".
 */
class MarketCartCheckoutFragment : FragmentImpl(), MarketCartCheckoutContract {

    private lateinit var presenter: Presenter
    private lateinit var form: LinearLayout
    /**
     * Maps each prompt, and DELIVERY, to its input; it is refilled whenever the form is rebuilt.
     */
    private val inputs = HashMap<String, TextView>()
    /**
     * Null before the first showDeliveryInfo, so the first call always builds the form.
     */
    private var shownPrompts: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The group id comes from the Builder's arguments.
        presenter = Presenter(requireContext(), this, requireArguments().getInt(NavigatorKeys.GROUP_ID))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        form = LinearLayout(requireContext())
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16))
        return ScrollView(requireContext()).apply { addView(form) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs after onCreateView, because the answer fills form.
        presenter.loadOrderSettings()
    }

    override fun addDisposable(d: Disposable) {
        // Each subscription is tied to the fragment's lifecycle.
        d.bindTo(this)
    }

    override fun onOrderCreated() {
        ToastUtils.showToast(R.string.market_order_created)
        // Closes the screen once the order exists.
        finish()
    }

    override fun showError(error: Int) {
        // 1 and 2 have their own messages; 0 and any other code get the generic one.
        ToastUtils.showToast(
            when (error) {
                1 -> R.string.market_checkout_load_error
                2 -> R.string.market_checkout_address_error
                else -> R.string.market_checkout_error
            }
        )
    }

    /** Builds the form when its fields change, then shows the values and errors. */
    override fun showDeliveryInfo(info: DeliveryInfoData) {
        val prompts = info.fields.map { it.prompt }
        // The comparison is ordered: [name, phone] becoming [name, phone, address] rebuilds the
        // form, while the same list only refreshes the values.
        if (prompts != shownPrompts) {
            shownPrompts = prompts
            buildForm(info)
        }
        // buildForm always adds DELIVERY and every prompt, so getValue finds them.
        inputs.getValue(DELIVERY).text = info.delivery.title
        for (field in info.fields) {
            val input = inputs.getValue(field.prompt)
            // A null value of any kind shows as empty text.
            val text = when (val value = field.value) {
                is DeliveryInfoValueString -> value.value?.toString()
                is DeliveryInfoValueInt -> value.value?.number?.toString()
                is DeliveryInfoValueAddress -> value.city?.title
                is DeliveryInfoValueSelection -> value.selection?.title
            }.orEmpty()
            // Setting text on an EditText fires its watcher and calls the presenter again;
            // skipping equal text avoids that and keeps the cursor where it is.
            if (input.text.toString() != text) input.text = text
            // A null error clears the mark.
            input.error = field.error
        }
    }

    override fun focusField(prompt: String) {
        // An unknown prompt is ignored.
        inputs[prompt]?.let {
            (form.parent as View).scrollTo(0, it.top)
            it.requestFocus()
        }
    }

    private fun buildForm(info: DeliveryInfoData) {
        // Views and map are cleared together, so the map holds only the new inputs.
        form.removeAllViews()
        inputs.clear()
        // Picking a delivery sends its id to the presenter.
        addInput(DELIVERY, getString(R.string.market_delivery), chooser { choose(info.deliveries) { presenter.onDeliveryOptionSelected(it.id) } })
        for (field in info.fields) {
            // Required fields get an asterisk.
            val title = if (field.required) "${field.title} *" else field.title
            val input = when (field.value) {
                is DeliveryInfoValueString, is DeliveryInfoValueInt -> textInput(field.prompt, field.value is DeliveryInfoValueInt)
                is DeliveryInfoValueAddress -> chooser {
                    // Reset on each open; an item click dismisses the dialog after its listener
                    // runs, so resetFields gets true after a choice and false when the dialog
                    // closes without one.
                    var chosen = false
                    choose(field.options, { presenter.resetFields(field.prompt, chosen) }) {
                        chosen = true
                        // The option id is parsed as Int; a non-numeric id throws.
                        presenter.onCityInputFieldChanged(field.prompt, DeliveryInfoCity(it.id.toInt(), it.title))
                    }
                }
                is DeliveryInfoValueSelection -> chooser { choose(field.options) { presenter.updateDeliveryField(field.prompt, it) } }
            }
            addInput(field.prompt, title, input)
        }
        // The order button always comes last.
        form.addView(Button(requireContext()).apply {
            id = R.id.place_order
            setText(R.string.market_place_order)
            setOnClickListener { presenter.tryPlaceOrder() }
        })
    }

    private fun addInput(prompt: String, title: String, input: TextView) {
        form.addView(TextView(requireContext()).apply { text = title })
        // The prompt tag identifies the input's field.
        input.tag = prompt
        inputs[prompt] = input
        form.addView(input)
    }

    /** Typing is shown at once; the text is saved as the field is left. */
    private fun textInput(prompt: String, number: Boolean) = EditText(requireContext()).apply {
        if (number) inputType = InputType.TYPE_CLASS_NUMBER
        addTextChangedListener(object : TextWatcherAdapter() {
            // Each keystroke sends the whole current text.
            override fun afterTextChanged(s: Editable) = presenter.updateTextField(prompt, s)
        })
        // Losing focus commits the text through a separate call.
        setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) presenter.updateStringField(prompt, text.toString()) }
    }

    private fun chooser(onClick: () -> Unit) = TextView(requireContext()).apply {
        // The hint shows until showDeliveryInfo sets a title.
        hint = getString(R.string.market_choose)
        setPadding(0, Screen.dp(12), 0, Screen.dp(12))
        setOnClickListener { onClick() }
    }

    /**
     * onDismiss defaults to doing nothing.
     */
    private fun choose(options: List<DeliveryInfoFieldSelection>, onDismiss: () -> Unit = {}, onChoice: (DeliveryInfoFieldSelection) -> Unit) {
        AlertDialog.Builder(requireContext())
            .setItems(options.map { it.title }.toTypedArray()) { _, which -> onChoice(options[which]) }
            .setOnDismissListener { onDismiss() }
            .show()
    }

    /**
     * Carries the group id that onCreate reads.
     */
    class Builder(groupId: Int) : Navigator(MarketCartCheckoutFragment::class.java) {
        init {
            args.putInt(NavigatorKeys.GROUP_ID, groupId)
        }
    }

    companion object {
        /**
         * Key of the delivery input in inputs, beside the field prompts.
         */
        private const val DELIVERY = "delivery"
    }
}
