/*
 * Connects the tunnel_list_item layout to its three views and to the values one list row works
 * with: a keyed tunnel collection, a key, the tunnel item, the owning fragment and a logo string.
 * The static inflate methods build the row from the layout, and bind attaches to a view that
 * already exists. The view references are fixed at construction, while the five variables change
 * only through setters that subclasses implement. The getters return whatever those setters last
 * stored in the protected fields, or null before any call.
 */
package com.wireguard.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.wireguard.android.R;
import com.wireguard.android.fragment.TunnelListFragment;
import com.wireguard.android.model.ObservableTunnel;
import com.wireguard.android.widget.MultiselectableRelativeLayout;
import com.wireguard.android.widget.ToggleSwitch;

public abstract class TunnelListItemBinding extends ViewDataBinding {
  @NonNull
  public final MultiselectableRelativeLayout tunnelListItem;

  @NonNull
  public final TextView tunnelName;

  @NonNull
  public final ToggleSwitch tunnelSwitch;

  /**
   * Marked bindable, so a subclass setter can store the value and signal the layout; nothing in
   * this class writes it.
   */
  @Bindable
  protected ObservableKeyedArrayList<String, ObservableTunnel> mCollection;

  @Bindable
  protected String mLogo;

  @Bindable
  protected String mKey;

  @Bindable
  protected ObservableTunnel mItem;

  @Bindable
  protected TunnelListFragment mFragment;

  /**
   * Each view reference is final and set once here, so it stays the same object for the life of
   * the binding.
   */
  protected TunnelListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MultiselectableRelativeLayout tunnelListItem, TextView tunnelName,
      ToggleSwitch tunnelSwitch) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tunnelListItem = tunnelListItem;
    this.tunnelName = tunnelName;
    this.tunnelSwitch = tunnelSwitch;
  }

  /**
   * Abstract, so the subclass decides how a new collection reaches the views; a null value is
   * permitted.
   */
  public abstract void setCollection(
      @Nullable ObservableKeyedArrayList<String, ObservableTunnel> Collection);

  @Nullable
  public ObservableKeyedArrayList<String, ObservableTunnel> getCollection() {
    return mCollection;
  }

  public abstract void setLogo(@Nullable String Logo);

  @Nullable
  public String getLogo() {
    return mLogo;
  }

  public abstract void setKey(@Nullable String Key);

  @Nullable
  public String getKey() {
    return mKey;
  }

  public abstract void setItem(@Nullable ObservableTunnel Item);

  @Nullable
  public ObservableTunnel getItem() {
    return mItem;
  }

  public abstract void setFragment(@Nullable TunnelListFragment Fragment);

  @Nullable
  public TunnelListFragment getFragment() {
    return mFragment;
  }

  @NonNull
  public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in DataBindingUtil's default component, so callers avoid the deprecated overload that
    // takes one explicitly.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot false, LayoutInflater takes layout params from root
    // but does not add the view to it.
    return ViewDataBinding.<TunnelListItemBinding>inflateInternal(inflater, R.layout.tunnel_list_item, root, attachToRoot, component);
  }

  @NonNull
  public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TunnelListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root and false means the new view gets no parent and no parent-derived layout params.
    return ViewDataBinding.<TunnelListItemBinding>inflateInternal(inflater, R.layout.tunnel_list_item, null, false, component);
  }

  public static TunnelListItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TunnelListItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells the binding lookup which layout the view must match; the cast assumes a
    // tunnel_list_item view.
    return (TunnelListItemBinding)bind(component, view, R.layout.tunnel_list_item);
  }
}
