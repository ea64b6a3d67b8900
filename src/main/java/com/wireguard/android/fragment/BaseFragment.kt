/*
 * Reads and writes the selection through the hosting BaseActivity, so all its fragments share one
 * value. When detached or hosted by another activity, the getter gives null and the setter does
 * nothing.
 */
package com.wireguard.android.fragment

import androidx.fragment.app.Fragment
import com.wireguard.android.activity.BaseActivity
import com.wireguard.android.model.ObservableTunnel

/**
 * A fragment that follows the selected tunnel of its BaseActivity.
 */
abstract class BaseFragment : Fragment() {
    protected var selectedTunnel: ObservableTunnel?
        get() = (activity as? BaseActivity)?.selectedTunnel
        set(tunnel) {
            (activity as? BaseActivity)?.selectedTunnel = tunnel
        }

    abstract fun onSelectedTunnelChanged(oldTunnel: ObservableTunnel?, newTunnel: ObservableTunnel?)
}
