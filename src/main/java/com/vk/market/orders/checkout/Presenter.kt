/*
 * Drives a checkout screen for one market owner: it loads order settings into a mutable
 * DeliveryInfo, lets the view edit fields, saves changes to the server and finally places the
 * order. Every public method reads and rewrites currentDeliveryInfo and then redraws the view from
 * it. Selection and string edits go through a subject that debounces saves, while delivery and
 * city changes save at once with progress and roll back on failure. loadOrderSettings must succeed
 * before the other public methods are called, because currentDeliveryInfo is lateinit, and every
 * subscription is handed to the view through addDisposable.
 */
package com.vk.market.orders.checkout

import android.content.Context
import common.core.market.events.MarketEventBus
import common.core.market.events.MarketOrderCreatedEvent
import common.libs.screen.BaseScreenContract
import com.vk.api.market.MarketCreateOrder
import com.vk.api.market.MarketGetOrderSettings
import com.vk.api.market.MarketSetOrderSettings
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.core.extensions.wrapProgress
import com.vk.dto.market.cart.MarketOrderSettings
import com.vk.log.L
import com.vk.metrics.eventtracking.VkTracker
import io.reactivex.functions.Consumer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class Presenter(
    private val context: Context,
    private val view: MarketCartCheckoutContract,
    private val ownerId: Int
) : BaseScreenContract {

    /**
     * Turns a server reply into DeliveryInfo and passes it to the optional callback; with a null
     * callback the reply is parsed and then dropped.
     */
    private class SettingsConsumer(private val onSuccess: ((DeliveryInfo) -> Unit)?) : Consumer<MarketOrderSettings> {
        override fun accept(orderSettings: MarketOrderSettings) {
            val settings = DeliveryInfo.fromSettings(orderSettings)
            onSuccess?.invoke(settings)
        }
    }

    /**
     * Logs every failure to the tracker before running the optional callback, so even saves
     * without callbacks leave a trace.
     */
    private class ErrorConsumer(private val onError: (() -> Unit)?) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            VkTracker.logException(error)
            onError?.invoke()
        }
    }

    /**
     * Assigned only in loadOrderSettings' success path or in save success and rollback callbacks;
     * reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var currentDeliveryInfo: DeliveryInfo
    private val deliveryInfoSubject : PublishSubject<DeliveryInfoData>

    init{
        deliveryInfoSubject =  PublishSubject.create()
        deliveryInfoSubject.let{
            // debounce passes on only the latest data after two quiet seconds, so five quick edits
            // cause one save; observeOn brings that save back to the main thread. These saves have
            // no progress and no callbacks, so a failure is only logged and the local edits stay
            // as they are.
            val disposable = it
                    .debounce(2L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<DeliveryInfoData> {
                        override fun accept(info: DeliveryInfoData) {
                            saveSettings(info, false)
                        }
                    })
        view.addDisposable(disposable)
        }
    }

    /**
     * Flattens a field value into the string sent to the server: an address sends only its city id
     * and a selection only its id, and a missing inner value turns into an empty string.
     */
    private fun toValueString(value: DeliveryInfoValue) = when (value) {
        is DeliveryInfoValueString -> value.value?.toString().orEmpty()
        is DeliveryInfoValueInt -> value.value?.number?.toString().orEmpty()
        is DeliveryInfoValueAddress -> value.city?.id?.toString().orEmpty()
        is DeliveryInfoValueSelection -> value.selection?.id.orEmpty()
    }

    private fun emitDeliveryInfo(deliveryInfo: DeliveryInfoData) {
        this.deliveryInfoSubject.onNext(deliveryInfo)
    }

    private fun saveSettings(deliveryInfo: DeliveryInfoData, showProgress: Boolean, onSuccess: ((DeliveryInfo) -> Unit)? = null, onError: (() -> Unit)? = null) {
        val deliveryId = deliveryInfo.delivery.id
        // The prompt is the parameter key, so fields without one are dropped; if two fields share
        // a prompt, toMap keeps the later value.
        val params = deliveryInfo.fields
                .filter { it.prompt.isNotEmpty() }
                .map { it.prompt to toValueString(it.value) }
                .toMap()

        val settings = MarketSetOrderSettings(ownerId, deliveryId, params)

        // Progress is shown only for saves the user waits on; debounced background saves pass
        // false.
        view.addDisposable(settings.toUiObservable().let {
            if (showProgress) it.wrapProgress(context) else it
        }.subscribe(SettingsConsumer(onSuccess), ErrorConsumer(onError))
        )
    }

    private fun createOrder() {
        // Any success value counts as a created order: the view is told and an event is published
        // for other listeners.
        view.addDisposable(MarketCreateOrder(ownerId).toUiObservable().wrapProgress(context).subscribe(object : Consumer<Boolean> {
            override fun accept(value: Boolean?) {
                view.onOrderCreated()
                MarketEventBus.instance.publish(MarketOrderCreatedEvent(ownerId))
            }
        }, object : Consumer<Throwable> {
            override fun accept(error: Throwable?) {
                L.error("error: $error")
                if (error is VKApiExecutionException) {
                    // Codes passed to showError here: 2 for an address problem, 0 for anything
                    // else.
                    when (error.code) {
                        // Error 100 is reported as the address's when its message mentions it
                        100 -> {
                            if (error.message?.contains("address") == true) {
                                view.showError(2)
                            } else view.showError(0)
                        }
                        else -> view.showError(0)
                    }
                } else view.showError(0)
            }
        }))
    }

    fun onDeliveryOptionSelected(deliveryId: String) {
        // The snapshot is taken before mutating so the error callback can restore it; the view
        // first shows the new delivery optimistically, then the server's reply replaces it.
        val oldSettings = currentDeliveryInfo.deepCopy()

        currentDeliveryInfo.updateDelivery(deliveryId)
        view.showDeliveryInfo(currentDeliveryInfo.information)
        saveSettings(currentDeliveryInfo.information, true, onSuccess = {
            currentDeliveryInfo = it
            view.showDeliveryInfo(currentDeliveryInfo.information)
        }, onError = {
            currentDeliveryInfo = oldSettings
            view.showDeliveryInfo(currentDeliveryInfo.information)
            view.showError(0)
        })
    }

    /**
     * Text edits change only local state and are not emitted, so they reach the server only with a
     * later save of the whole data.
     */
    fun updateTextField(prompt: String, s: CharSequence) {
        currentDeliveryInfo.updateText(prompt, s.toString())
        view.showDeliveryInfo(currentDeliveryInfo.information)
    }

    fun updateDeliveryField(prompt: String, field: DeliveryInfoFieldSelection) {
        currentDeliveryInfo.update(prompt, field)
        view.showDeliveryInfo(currentDeliveryInfo.information)
        // The whole data is emitted, so the debounced save sends every field, not only this one.
        emitDeliveryInfo(currentDeliveryInfo.information)
    }

    fun updateStringField(prompt: String, value: String) {
        currentDeliveryInfo.update(prompt, value)
        view.showDeliveryInfo(currentDeliveryInfo.information)
        emitDeliveryInfo(currentDeliveryInfo.information)
    }

    fun onCityInputFieldChanged(city: String, region: DeliveryInfoCity) {
        val oldSettings = currentDeliveryInfo.deepCopy()

        currentDeliveryInfo.updateCityAndRegion(city, region)
        view.showDeliveryInfo(currentDeliveryInfo.information)
        saveSettings(currentDeliveryInfo.information, true, onSuccess = {
            currentDeliveryInfo = it
            view.showDeliveryInfo(currentDeliveryInfo.information)
        }, onError = {
            currentDeliveryInfo = oldSettings
            view.showDeliveryInfo(currentDeliveryInfo.information)
            view.showError(0)
        })
    }

    fun resetFields(regionPrompt: String, resetCity: Boolean) {
        // With resetCity set nothing changes; otherwise the region field is validated, redrawn and
        // queued for a save.
        if (resetCity) return
        currentDeliveryInfo.validate(regionPrompt)
        view.showDeliveryInfo(currentDeliveryInfo.information)
        emitDeliveryInfo(currentDeliveryInfo.information)
    }

    fun getView() = view

    fun loadOrderSettings() {
        // On failure error code 1 is shown and currentDeliveryInfo stays unset.
        view.addDisposable(MarketGetOrderSettings(ownerId).toUiObservable().wrapProgress(context).subscribe(object : Consumer<MarketOrderSettings> {
            override fun accept(settings: MarketOrderSettings) {
                currentDeliveryInfo = DeliveryInfo.fromSettings(settings)
                view.showDeliveryInfo(currentDeliveryInfo.information)
            }
        }, object : Consumer<Throwable> {
            override fun accept(error: Throwable) {
                VkTracker.logException(error)
                view.showError(1)
            }
        }))
    }

    fun getOwnerId() = ownerId

    fun tryPlaceOrder() {
        // When validation fails, the field errors are drawn, the first erroneous field gets focus
        // and nothing is saved or ordered.
        if (!currentDeliveryInfo.validate()) {
            view.showDeliveryInfo(currentDeliveryInfo.information)

            // Focus the first field that shows an error
            val firstInvalidField = currentDeliveryInfo.information.fields.firstOrNull { !it.error.isNullOrEmpty() }

            firstInvalidField?.let {
                view.focusField(it.prompt)
            }
            return
        }

        // Settings are saved first so the order is created from current data; if the save fails,
        // no order is attempted.
        saveSettings(currentDeliveryInfo.information, true, onSuccess = {
            createOrder()
        }, onError = {
            view.showError(0)
        })
    }
}
