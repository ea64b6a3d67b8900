/*
 * A tunnel that the backend reports state changes to and that data binding observes. Each async
 * setter returns the current value when nothing changed; otherwise it hands the work to
 * TunnelManager, which updates this object.
 */
package com.wireguard.android.model

import androidx.databinding.BaseObservable
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    private val name: String,
    internal var config: Config?,
    state: Tunnel.State
) : BaseObservable(), Tunnel {
    override fun getName() = name

    var state = state
        private set

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
        // notifyChange signals every property, which TunnelDetailFragment turns into a redraw.
        notifyChange()
    }

    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State =
        if (state != this.state) manager.setTunnelState(this, state) else this.state

    /**
     * Throws IllegalStateException when no config is held.
     */
    suspend fun getConfigAsync(): Config = checkNotNull(config)

    suspend fun setConfigAsync(config: Config?): Config? =
        if (config != this.config) manager.setTunnelConfig(this, config) else this.config

    suspend fun deleteAsync() = manager.delete(this)
}
