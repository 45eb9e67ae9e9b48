/*
 * Extracts one dialog's value from an id-keyed dialog map, used as an Rx map step after a by-id
 * load.
 */
package com.vk.im.ui.components.dialog_business_notify

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.dialogs.Dialog
import io.reactivex.functions.Function

internal class DialogIdMapper(private val dialogId: Int) : Function<EntityIntMap<Dialog>, EntityValue<Dialog>> {
    override fun apply(map: EntityIntMap<Dialog>): EntityValue<Dialog> {
        return map.getValue(dialogId)
    }
}
