/*
 * Turns a config's interface into editable strings, starting either empty or from a Config, and
 * carries them across a Parcel. The six strings are written and read in one fixed order, so
 * writeToParcel and the parcel constructor must change together. InterfaceProxy is observable so a
 * binding can watch it, but only generateKeyPair notifies; the plain property setters do not.
 */
package com.wireguard.android.viewmodel

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.BaseObservable
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.crypto.KeyPair

/**
 * The interface values of a config as the key loader shows them, as text.
 */
class ConfigProxy : Parcelable {
    val `interface`: InterfaceProxy

    constructor() {
        `interface` = InterfaceProxy()
    }

    constructor(config: Config) {
        `interface` = InterfaceProxy(config.`interface`)
    }

    private constructor(parcel: Parcel) {
        `interface` = InterfaceProxy(parcel)
    }

    /**
     * No file descriptors are written.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        `interface`.writeToParcel(dest)
    }

    class InterfaceProxy : BaseObservable {
        var addresses = ""
        var dnsServers = ""
        var listenPort = ""
        var mtu = ""
        var privateKey = ""
        var publicKey = ""

        constructor()

        constructor(other: Interface) {
            // Lists become comma-separated text; for example, entries a and b become "a, b".
            addresses = other.addresses.joinToString(", ")
            // A DNS server with no host address text becomes an empty item.
            dnsServers = other.dnsServers.joinToString(", ") { it.hostAddress ?: "" }
            // An absent port or MTU becomes an empty string, not "0".
            listenPort = other.listenPort.map { it.toString() }.orElse("")
            mtu = other.mtu.map { it.toString() }.orElse("")
            privateKey = other.keyPair.privateKey.toBase64()
            publicKey = other.keyPair.publicKey.toBase64()
        }

        internal constructor(parcel: Parcel) {
            // A null read from the parcel is stored as an empty string, so every field is
            // non-null.
            addresses = parcel.readString() ?: ""
            dnsServers = parcel.readString() ?: ""
            listenPort = parcel.readString() ?: ""
            mtu = parcel.readString() ?: ""
            privateKey = parcel.readString() ?: ""
            publicKey = parcel.readString() ?: ""
        }

        internal fun writeToParcel(dest: Parcel) {
            // The order must match the parcel constructor: addresses, DNS servers, port, MTU,
            // private key, public key.
            listOf(addresses, dnsServers, listenPort, mtu, privateKey, publicKey).forEach { dest.writeString(it) }
        }

        fun generateKeyPair() {
            val keyPair = KeyPair()
            privateKey = keyPair.privateKey.toBase64()
            publicKey = keyPair.publicKey.toBase64()
            // Tells observers, such as the loader binding, that all fields changed.
            notifyChange()
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConfigProxy> {
            override fun createFromParcel(parcel: Parcel) = ConfigProxy(parcel)
            override fun newArray(size: Int) = arrayOfNulls<ConfigProxy>(size)
        }
    }
}
