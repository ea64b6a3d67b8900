/*
 * Stores the selected tunnel and lets the subclass accept or refuse each change before every
 * attached BaseFragment hears of it. If the subclass refuses, the old value is put back.
 */
package com.wireguard.android.activity

import androidx.appcompat.app.AppCompatActivity
import com.wireguard.android.fragment.BaseFragment
import com.wireguard.android.model.ObservableTunnel

/**
 * An activity that holds one selected tunnel and tells its fragments when it changes.
 */
abstract class BaseActivity : AppCompatActivity() {
    var selectedTunnel: ObservableTunnel? = null
        set(value) {
            val oldTunnel = field
            // A value equal to the current one fires no callbacks.
            if (oldTunnel == value) return
            // The field is set before the hook runs, so reads of selectedTunnel inside the hook
            // already see the new tunnel.
            field = value
            if (onSelectedTunnelChanged(oldTunnel, value)) {
                supportFragmentManager.fragments.filterIsInstance<BaseFragment>()
                    .forEach { it.onSelectedTunnelChanged(oldTunnel, value) }
            } else {
                field = oldTunnel
            }
        }

    protected abstract fun onSelectedTunnelChanged(oldTunnel: ObservableTunnel?, newTunnel: ObservableTunnel?): Boolean
}
