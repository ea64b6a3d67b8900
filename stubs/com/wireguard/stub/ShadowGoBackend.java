// A stand-in for the VPN device: a Robolectric shadow of the tunnel library's GoBackend, whose
// native code and VPN service do not run here. It keeps which tunnels are up and tells each tunnel
// of its new state, as GoBackend does.
package com.wireguard.stub;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = GoBackend.class, isInAndroidSdk = false)
public class ShadowGoBackend {
  private final Set<String> up = new HashSet<>();

  /** Skips the native library load of the real constructor. */
  @Implementation
  protected void __constructor__(Context context) {}

  @Implementation
  protected Set<String> getRunningTunnelNames() {
    return up;
  }

  @Implementation
  protected Tunnel.State getState(Tunnel tunnel) {
    return up.contains(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
  }

  @Implementation
  protected Statistics getStatistics(Tunnel tunnel) {
    return ReflectionHelpers.callConstructor(Statistics.class);
  }

  @Implementation
  protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
    if (state == Tunnel.State.TOGGLE)
      state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
    // Ignores config and, unlike GoBackend with its single tunnel, allows several tunnels up at
    // once.
    if (state == Tunnel.State.UP) up.add(tunnel.getName());
    else up.remove(tunnel.getName());
    tunnel.onStateChange(state);
    return state;
  }
}
