/*
 * Binds the loader layout's views to a ConfigProxy's interface strings and to the e-mail and
 * password, with one dirty bit per source. Setters and onFieldChange set bits and ask for a
 * rebind; executeBindings takes and clears the bits under the lock, then rewrites only the views
 * whose source changed. Registration slot 0 watches the current InterfaceProxy, so its
 * notifyChange marks FLAG_INTERFACE. Typed e-mail and password text goes straight back into mEmail
 * and mPassword. Clicks and focus on the private-key field and the excluded-applications button
 * are passed on to the fragment.
 */
package com.wireguard.android.databinding;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.wireguard.android.R;
import com.wireguard.android.fragment.TunnelLoaderFragment;
import com.wireguard.android.viewmodel.ConfigProxy;

/**
 * The concrete binding of R.layout.tunnel_loader_fragment: setters put their values into the views,
 * and the e-mail and password fields write back into email and password as the user types.
 */
public class TunnelLoaderFragmentBindingImpl extends TunnelLoaderFragmentBinding {
  /**
   * The four bits are: the interface object changed, the config was replaced, the e-mail was set
   * and the password was set. FLAG_ALL is all four together.
   */
  private static final long FLAG_INTERFACE = 0x1L;
  private static final long FLAG_CONFIG = 0x2L;
  private static final long FLAG_EMAIL = 0x4L;
  private static final long FLAG_PASSWORD = 0x8L;
  private static final long FLAG_ALL = 0xfL;

  /**
   * The pending bits are read and written only under synchronized(this).
   */
  private long mDirtyFlags = 0;

  public TunnelLoaderFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // The 1 is the number of observed slots; slot 0 holds the InterfaceProxy that executeBindings
    // registers.
    super(bindingComponent, root, 1,
        (TextInputLayout) root.findViewById(R.id.addresses_label_layout),
        (TextInputEditText) root.findViewById(R.id.addresses_label_text),
        (TextInputLayout) root.findViewById(R.id.dns_servers_label_layout),
        (TextInputEditText) root.findViewById(R.id.dns_servers_text),
        (TextInputLayout) root.findViewById(R.id.interface_email_layout),
        (TextInputEditText) root.findViewById(R.id.interface_email_text),
        (TextInputLayout) root.findViewById(R.id.interface_password_layout),
        (TextInputEditText) root.findViewById(R.id.interface_password_text),
        (MaterialTextView) root.findViewById(R.id.interface_title),
        (TextInputLayout) root.findViewById(R.id.listen_port_label_layout),
        (TextInputEditText) root.findViewById(R.id.listen_port_text),
        (CoordinatorLayout) root.findViewById(R.id.main_container),
        (TextInputLayout) root.findViewById(R.id.mtu_label_layout),
        (TextInputEditText) root.findViewById(R.id.mtu_text),
        (TextInputEditText) root.findViewById(R.id.private_key_text),
        (TextInputLayout) root.findViewById(R.id.private_key_text_layout),
        (TextInputLayout) root.findViewById(R.id.public_key_label_layout),
        (TextInputEditText) root.findViewById(R.id.public_key_text),
        (MaterialButton) root.findViewById(R.id.set_excluded_applications));
    setRootTag(root);
    // Typed text updates mEmail without a dirty bit, so the field is not rewritten with what the
    // user just typed.
    interfaceEmailText.addTextChangedListener(new AfterTextChanged() {
      @Override
      public void afterTextChanged(Editable s) {
        mEmail = s.toString();
      }
    });
    interfacePasswordText.addTextChangedListener(new AfterTextChanged() {
      @Override
      public void afterTextChanged(Editable s) {
        mPassword = s.toString();
      }
    });
    // Both handlers read mFragment when fired, so they do nothing until setFragment has been
    // called.
    setExcludedApplications.setOnClickListener(v -> {
      if (mFragment != null) mFragment.onRequestGetKeysViaEmailPw(v);
    });
    privateKeyText.setOnClickListener(v -> {
      if (mFragment != null) mFragment.onKeyClick(v);
    });
    privateKeyText.setOnFocusChangeListener((v, focused) -> {
      if (mFragment != null) mFragment.onKeyFocusChange(v, focused);
    });
    // Marking every source dirty makes the first pass fill all views. Null sources clear their
    // fields to empty.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = FLAG_ALL;
    }
    // requestRebind schedules executeBindings instead of running it here.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // No variable is settable by id; only the typed setters take values.
    return false;
  }

  @Override
  public void setFragment(@Nullable TunnelLoaderFragment Fragment) {
    // No dirty bit is set, because the listeners read mFragment at the moment they fire.
    this.mFragment = Fragment;
  }

  @Override
  public void setConfig(@Nullable ConfigProxy Config) {
    this.mConfig = Config;
    // The new config may hold a different interface object, so the next pass re-registers slot 0
    // on it.
    markDirty(FLAG_CONFIG);
  }

  @Override
  public void setName(@Nullable String Name) {
    // No view in this binding shows mName, so no bit is set.
    this.mName = Name;
  }

  @Override
  public void setEmail(@Nullable String Email) {
    this.mEmail = Email;
    markDirty(FLAG_EMAIL);
  }

  @Override
  public void setPassword(@Nullable String Password) {
    this.mPassword = Password;
    markDirty(FLAG_PASSWORD);
  }

  private void markDirty(long flag) {
    synchronized (this) {
      mDirtyFlags |= flag;
    }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Only slot 0 is observed. Any property change on it, whatever its fieldId, marks the
    // interface views dirty, and ViewDataBinding schedules a rebind when this returns true.
    if (localFieldId != 0) return false;
    synchronized (this) {
      mDirtyFlags |= FLAG_INTERFACE;
    }
    return true;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      // The bits are taken and cleared in one locked step. A setter that runs during this pass
      // therefore leaves fresh bits for the next pass instead of having them lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    if ((dirtyFlags & (FLAG_CONFIG | FLAG_INTERFACE)) != 0) {
      // A null config yields a null interface: the registration is dropped and all six interface
      // fields are emptied.
      ConfigProxy.InterfaceProxy iface = mConfig != null ? mConfig.getInterface() : null;
      // Switching the observed object means changes on the old InterfaceProxy no longer reach
      // onFieldChange.
      updateRegistration(0, iface);
      setText(addressesLabelText, iface != null ? iface.getAddresses() : null);
      setText(dnsServersText, iface != null ? iface.getDnsServers() : null);
      setText(listenPortText, iface != null ? iface.getListenPort() : null);
      setText(mtuText, iface != null ? iface.getMtu() : null);
      setText(privateKeyText, iface != null ? iface.getPrivateKey() : null);
      setText(publicKeyText, iface != null ? iface.getPublicKey() : null);
    }
    if ((dirtyFlags & FLAG_EMAIL) != 0) setText(interfaceEmailText, mEmail);
    if ((dirtyFlags & FLAG_PASSWORD) != 0) setText(interfacePasswordText, mPassword);
  }

  private static void setText(TextView view, CharSequence text) {
    // Skipping equal text keeps the cursor and does not fire the TextWatchers. For example, after
    // the user types "a", mEmail is "a" and the field already holds "a", so setText is not called.
    if (!TextUtils.equals(view.getText(), text)) view.setText(text);
  }

  /**
   * Lets the two listeners override only afterTextChanged.
   */
  private abstract static class AfterTextChanged implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
  }
}
