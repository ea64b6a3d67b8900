/*
 * Resolves layout ids and layout tags to a binding for the single data-bound layout,
 * tunnel_loader_fragment. Every other id, tag or multi-view request gets null or 0, which means
 * this mapper has no binding for it.
 */
package com.wireguard.android;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.wireguard.android.databinding.TunnelLoaderFragmentBindingImpl;

/**
 * Maps the app's data-bound layouts to their bindings; DataBindingUtil reaches it through
 * androidx.databinding.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A new binding is created on each call.
    if (layoutId == R.layout.tunnel_loader_fragment) {
      return new TunnelLoaderFragmentBindingImpl(component, view);
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Multi-root layouts are not mapped, so this is always null.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Calling equals on the constant makes a null tag yield 0 rather than throw.
    return "layout/tunnel_loader_fragment_0".equals(tag) ? R.layout.tunnel_loader_fragment : 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
