/*
 * Holds every ObservableTunnel in one observable list and carries out the tunnels' backend work.
 * Each backend call runs on Dispatchers.IO, and the tunnel or list is updated only after that call
 * returns. A throwing call therefore leaves the tunnel unchanged.
 */
package com.wireguard.android.model

import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.databinding.ObservableKeyedArrayList
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the tunnels in memory; they are made again from the saved keys at each start.
 */
class TunnelManager(private val backend: Backend) {
    private val tunnels = ObservableKeyedArrayList<String, ObservableTunnel>()

    suspend fun getTunnels(): ObservableKeyedArrayList<String, ObservableTunnel> = tunnels

    /**
     * Throws NoSuchElementException when no tunnel has that name.
     */
    fun getTunnel(name: String): ObservableTunnel = tunnels.first { it.name == name }

    fun generate(name: String, config: Config?): ObservableTunnel {
        // An existing name reuses that tunnel and only replaces its config, so generate adds no
        // second tunnel of the same name.
        tunnels.firstOrNull { it.name == name }?.let {
            it.config = config
            return it
        }
        // A new tunnel starts UP only when the backend already lists a running tunnel of that
        // name.
        val state = if (backend.runningTunnelNames.contains(name)) Tunnel.State.UP else Tunnel.State.DOWN
        return ObservableTunnel(this, name, config, state).also { tunnels.add(it) }
    }

    suspend fun create(name: String, config: Config?): ObservableTunnel {
        // Unlike generate, a duplicate name throws here instead of updating the existing tunnel.
        if (tunnels.any { it.name == name }) throw IllegalArgumentException("Tunnel $name already exists")
        return generate(name, config)
    }

    internal suspend fun delete(tunnel: ObservableTunnel) {
        // A running tunnel is brought down first; if that throws, the tunnel stays in the list.
        if (tunnel.state == Tunnel.State.UP) withContext(Dispatchers.IO) { backend.setState(tunnel, Tunnel.State.DOWN, null) }
        tunnels.remove(tunnel)
    }

    internal suspend fun setTunnelConfig(tunnel: ObservableTunnel, config: Config?): Config? {
        // Applies the new config while keeping the tunnel's current state.
        withContext(Dispatchers.IO) { backend.setState(tunnel, tunnel.state, config) }
        tunnel.config = config
        return config
    }

    internal suspend fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): Tunnel.State {
        // The tunnel takes the state the backend returns, not necessarily the one requested.
        val newState = withContext(Dispatchers.IO) { backend.setState(tunnel, state, tunnel.config) }
        tunnel.onStateChange(newState)
        return newState
    }
}
