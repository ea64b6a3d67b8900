package com.wireguard.android.util

import android.content.Context
import android.content.RestrictionsManager
import com.wireguard.android.Application

/**
 * Settings that a device administrator gives through the app restrictions (R.xml.app_restrictions).
 */
object AdminKnobs {
    /**
     * Read once, when the object is first used. Without the service, every knob reads false.
     */
    private val restrictions = (Application.get().getSystemService(Context.RESTRICTIONS_SERVICE) as? RestrictionsManager)?.applicationRestrictions

    val disableConfigExport: Boolean
        get() = restrictions?.getBoolean("disable_config_export", false) ?: false
}
