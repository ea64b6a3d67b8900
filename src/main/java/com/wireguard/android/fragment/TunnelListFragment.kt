package com.wireguard.android.fragment

import com.wireguard.android.model.ObservableTunnel

/**
 * The fragment type that TunnelListItemBinding names.
 */
class TunnelListFragment : BaseFragment() {
    /**
     * Nothing in this fragment depends on the selected tunnel.
     */
    override fun onSelectedTunnelChanged(oldTunnel: ObservableTunnel?, newTunnel: ObservableTunnel?) {}
}
