/*
 * Stores the running Application in a static field so any code can reach it, and builds the
 * backend and the TunnelManager over it lazily on first use.
 */
package com.wireguard.android

import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.model.TunnelManager

class Application : android.app.Application() {
    private val backend: Backend by lazy { GoBackend(this) }
    val tunnelManager: TunnelManager by lazy { TunnelManager(backend) }

    init {
        // Calling get() before this has run throws, since instance is lateinit.
        instance = this
    }

    companion object {
        private lateinit var instance: Application

        fun get(): Application = instance

        fun getBackend(): Backend = get().backend

        fun getTunnelManager(): TunnelManager = get().tunnelManager
    }
}
