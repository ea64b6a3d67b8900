/*
 * Connects the tunnel_loader_fragment layout to nineteen fixed views and five bindable variables:
 * the fragment, a ConfigProxy, a name, an email and a password. The views are the input layouts
 * and edit texts for addresses, DNS servers, email, password, listen port, MTU and the private and
 * public keys, plus a title, the main coordinator container and an excluded-applications button.
 * Instances come from the static inflate methods, which build from the layout, or from bind, which
 * attaches to an existing view. Setters are abstract, so a subclass decides how each new value
 * reaches the views. Getters only hand back the protected fields, which stay null until a setter
 * stores something.
 */
package com.wireguard.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.wireguard.android.R;
import com.wireguard.android.fragment.TunnelLoaderFragment;
import com.wireguard.android.viewmodel.ConfigProxy;

public abstract class TunnelLoaderFragmentBinding extends ViewDataBinding {
  @NonNull
  public final TextInputLayout addressesLabelLayout;

  @NonNull
  public final TextInputEditText addressesLabelText;

  @NonNull
  public final TextInputLayout dnsServersLabelLayout;

  @NonNull
  public final TextInputEditText dnsServersText;

  @NonNull
  public final TextInputLayout interfaceEmailLayout;

  @NonNull
  public final TextInputEditText interfaceEmailText;

  @NonNull
  public final TextInputLayout interfacePasswordLayout;

  @NonNull
  public final TextInputEditText interfacePasswordText;

  @NonNull
  public final MaterialTextView interfaceTitle;

  @NonNull
  public final TextInputLayout listenPortLabelLayout;

  @NonNull
  public final TextInputEditText listenPortText;

  @NonNull
  public final CoordinatorLayout mainContainer;

  @NonNull
  public final TextInputLayout mtuLabelLayout;

  @NonNull
  public final TextInputEditText mtuText;

  /**
   * Here the edit text comes before its layout, unlike the other pairs, and the constructor
   * parameters keep that same order; positional callers must match it.
   */
  @NonNull
  public final TextInputEditText privateKeyText;

  @NonNull
  public final TextInputLayout privateKeyTextLayout;

  @NonNull
  public final TextInputLayout publicKeyLabelLayout;

  @NonNull
  public final TextInputEditText publicKeyText;

  @NonNull
  public final MaterialButton setExcludedApplications;

  /**
   * Null until a subclass setter stores a fragment; the layout can only reach the fragment through
   * this field.
   */
  @Bindable
  protected TunnelLoaderFragment mFragment;

  /**
   * Only the proxy reference is kept here, and reading values out of it is left to the subclass.
   */
  @Bindable
  protected ConfigProxy mConfig;

  @Bindable
  protected String mName;

  /**
   * Email and password are held as separate strings, apart from the ConfigProxy, so setting one
   * does not touch the config.
   */
  @Bindable
  protected String mEmail;

  @Bindable
  protected String mPassword;

  /**
   * The nineteen views arrive in a fixed positional order and each is assigned once to its final
   * field; swapping two arguments of the same type would still compile but bind the wrong view.
   */
  protected TunnelLoaderFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextInputLayout addressesLabelLayout, TextInputEditText addressesLabelText,
      TextInputLayout dnsServersLabelLayout, TextInputEditText dnsServersText,
      TextInputLayout interfaceEmailLayout, TextInputEditText interfaceEmailText,
      TextInputLayout interfacePasswordLayout, TextInputEditText interfacePasswordText,
      MaterialTextView interfaceTitle, TextInputLayout listenPortLabelLayout,
      TextInputEditText listenPortText, CoordinatorLayout mainContainer,
      TextInputLayout mtuLabelLayout, TextInputEditText mtuText, TextInputEditText privateKeyText,
      TextInputLayout privateKeyTextLayout, TextInputLayout publicKeyLabelLayout,
      TextInputEditText publicKeyText, MaterialButton setExcludedApplications) {
    // The superclass receives the binding component, root view and local field count before any
    // view fields are assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.addressesLabelLayout = addressesLabelLayout;
    this.addressesLabelText = addressesLabelText;
    this.dnsServersLabelLayout = dnsServersLabelLayout;
    this.dnsServersText = dnsServersText;
    this.interfaceEmailLayout = interfaceEmailLayout;
    this.interfaceEmailText = interfaceEmailText;
    this.interfacePasswordLayout = interfacePasswordLayout;
    this.interfacePasswordText = interfacePasswordText;
    this.interfaceTitle = interfaceTitle;
    this.listenPortLabelLayout = listenPortLabelLayout;
    this.listenPortText = listenPortText;
    this.mainContainer = mainContainer;
    this.mtuLabelLayout = mtuLabelLayout;
    this.mtuText = mtuText;
    this.privateKeyText = privateKeyText;
    this.privateKeyTextLayout = privateKeyTextLayout;
    this.publicKeyLabelLayout = publicKeyLabelLayout;
    this.publicKeyText = publicKeyText;
    this.setExcludedApplications = setExcludedApplications;
  }

  public abstract void setFragment(@Nullable TunnelLoaderFragment Fragment);

  @Nullable
  public TunnelLoaderFragment getFragment() {
    return mFragment;
  }

  /**
   * Abstract, so the subclass defines how a replaced or null config refreshes the input fields.
   */
  public abstract void setConfig(@Nullable ConfigProxy Config);

  @Nullable
  public ConfigProxy getConfig() {
    return mConfig;
  }

  public abstract void setName(@Nullable String Name);

  @Nullable
  public String getName() {
    return mName;
  }

  public abstract void setEmail(@Nullable String Email);

  @Nullable
  public String getEmail() {
    return mEmail;
  }

  /**
   * Abstract, like the other setters; null is allowed, and what it shows depends on the subclass.
   */
  public abstract void setPassword(@Nullable String Password);

  @Nullable
  public String getPassword() {
    return mPassword;
  }

  @NonNull
  public static TunnelLoaderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, so the deprecated overload with an explicit
    // component is not needed.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TunnelLoaderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, the view gets root's layout params but is not added to root.
    return ViewDataBinding.<TunnelLoaderFragmentBinding>inflateInternal(inflater, R.layout.tunnel_loader_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static TunnelLoaderFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TunnelLoaderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root and false give a detached view with no parent-derived layout params.
    return ViewDataBinding.<TunnelLoaderFragmentBinding>inflateInternal(inflater, R.layout.tunnel_loader_fragment, null, false, component);
  }

  public static TunnelLoaderFragmentBinding bind(@NonNull View view) {
    // Uses the default component, like the inflate overloads.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TunnelLoaderFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding for tunnel_loader_fragment; the cast assumes the view was
    // inflated from that layout.
    return (TunnelLoaderFragmentBinding)bind(component, view, R.layout.tunnel_loader_fragment);
  }
}
