package com.wireguard.android.databinding

import androidx.databinding.ObservableArrayList

/**
 * A list whose elements are told apart by a key of type K (a tunnel by its name).
 */
class ObservableKeyedArrayList<K, E> : ObservableArrayList<E>()
