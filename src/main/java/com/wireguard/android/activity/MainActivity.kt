/*
 * Shows the detail fragment as a back-stack entry above main_activity's content. Selecting a
 * tunnel with an empty stack adds TunnelDetailFragment, clearing the selection pops everything,
 * and Back pops one entry. onBackStackChanged enables the back callback only while an entry
 * exists, so with an empty stack the callback steps aside.
 */
package com.wireguard.android.activity

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.wireguard.android.R
import com.wireguard.android.fragment.TunnelDetailFragment
import com.wireguard.android.model.ObservableTunnel

/**
 * The key loader screen: main_activity holds TunnelLoaderFragment, and the selected tunnel in TunnelDetailFragment.
 */
class MainActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            val count = supportFragmentManager.backStackEntryCount
            if (count >= 1) supportFragmentManager.popBackStack()
            // Only popping the last entry clears the selection, since no detail is left to show
            // it.
            if (count == 1) selectedTunnel = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        supportFragmentManager.addOnBackStackChangedListener(this)
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onBackStackChanged() {
        backPressedCallback.isEnabled = supportFragmentManager.backStackEntryCount >= 1
    }

    override fun onSelectedTunnelChanged(oldTunnel: ObservableTunnel?, newTunnel: ObservableTunnel?): Boolean {
        val fragmentManager = supportFragmentManager
        // A fragment transaction committed after state is saved throws, so the change is refused
        // and BaseActivity restores the old tunnel.
        if (fragmentManager.isStateSaved) return false
        val count = fragmentManager.backStackEntryCount
        if (newTunnel == null) {
            // Index 0 with POP_BACK_STACK_INCLUSIVE pops every entry, including the first.
            fragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else if (count == 0) {
            fragmentManager.beginTransaction()
                .add(R.id.detail_container, TunnelDetailFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit()
        } else if (count == 2) {
            // With two entries, the top one is popped and the first detail entry remains.
            fragmentManager.popBackStackImmediate()
        }
        // Returning true makes BaseActivity keep the new tunnel and notify the fragments.
        return true
    }
}
