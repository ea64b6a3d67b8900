/*
 * Keeps a property callback on exactly the tunnel it shows and redraws its views from that
 * tunnel's current values on every change. The first tunnel comes from the activity when the view
 * is created, later ones from BaseActivity's change notice. The callback is dropped when the view
 * is destroyed.
 */
package com.wireguard.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.Observable
import com.wireguard.android.R
import com.wireguard.android.model.ObservableTunnel

/**
 * Shows the selected tunnel: its name, state, interface addresses and public key, and the peer's
 * endpoint and allowed IPs.
 */
class TunnelDetailFragment : BaseFragment() {
    private var tunnel: ObservableTunnel? = null
    private val stateCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // The redraw is posted to the UI thread and reads the tunnel field at that time, not
            // the sender. With no activity attached, it is skipped.
            activity?.runOnUiThread { show(tunnel) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.tunnel_detail_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Treats the current selection as newly chosen, so a recreated view registers and draws at
        // once.
        onSelectedTunnelChanged(null, selectedTunnel)
    }

    override fun onDestroyView() {
        // Unregistering stops a tunnel that outlives this view from calling back into it.
        tunnel?.removeOnPropertyChangedCallback(stateCallback)
        tunnel = null
        super.onDestroyView()
    }

    override fun onSelectedTunnelChanged(oldTunnel: ObservableTunnel?, newTunnel: ObservableTunnel?) {
        // The callback is removed from the stored tunnel, not from oldTunnel, then added to the
        // new one.
        tunnel?.removeOnPropertyChangedCallback(stateCallback)
        tunnel = newTunnel
        tunnel?.addOnPropertyChangedCallback(stateCallback)
        show(newTunnel)
    }

    private fun show(tunnel: ObservableTunnel?) {
        // Before the view exists or after it is gone, there is nothing to draw.
        val view = view ?: return
        val config = tunnel?.config
        // Only the first peer is shown; a config without peers leaves the peer fields empty.
        val peer = config?.peers?.firstOrNull()
        view.findViewById<TextView>(R.id.tunnel_name_text)?.text = tunnel?.name
        view.findViewById<TextView>(R.id.tunnel_switch)?.text = tunnel?.state?.name
        view.findViewById<TextView>(R.id.addresses_text)?.text = config?.`interface`?.addresses?.joinToString(", ")
        view.findViewById<TextView>(R.id.public_key_text)?.text = config?.`interface`?.keyPair?.publicKey?.toBase64()
        // An empty endpoint Optional shows no text.
        view.findViewById<TextView>(R.id.endpoint_text)?.text = peer?.endpoint?.orElse(null)?.toString()
        view.findViewById<TextView>(R.id.allowed_ips_text)?.text = peer?.allowedIps?.joinToString(", ")
    }
}
