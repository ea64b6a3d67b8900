/*
 * Wraps the add_tunnels_bottom_sheet layout, keeping typed references to three MaterialButton
 * views and the ConstraintLayout at its top. inflate builds the tree from the layout resource and
 * passes it to bind, which looks up the three buttons by id and throws on the first one missing.
 * The root is exposed twice, as rootView through getRoot and as the public root field, and both
 * hold the same object.
 */
package com.wireguard.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.wireguard.android.R;

public final class AddTunnelsBottomSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton createEmpty;

  @NonNull
  public final MaterialButton createFromFile;

  @NonNull
  public final MaterialButton createFromQrcode;

  /**
   * Same object as rootView; bind casts the given root once for each and passes both to the
   * constructor.
   */
  @NonNull
  public final ConstraintLayout root;

  private AddTunnelsBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton createEmpty, @NonNull MaterialButton createFromFile,
      @NonNull MaterialButton createFromQrcode, @NonNull ConstraintLayout root) {
    this.rootView = rootView;
    this.createEmpty = createEmpty;
    this.createFromFile = createFromFile;
    this.createFromQrcode = createFromQrcode;
    this.root = root;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddTunnelsBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Form with no parent, so the tree gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddTunnelsBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the returned view is the layout's own root; attachToParent
    // true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.add_tunnels_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddTunnelsBottomSheetBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so a break leaves id naming the first missing button,
    // which then becomes the resource name in the exception message.
    missingId: {
      id = R.id.create_empty;
      MaterialButton createEmpty = ViewBindings.findChildViewById(rootView, id);
      if (createEmpty == null) {
        break missingId;
      }

      id = R.id.create_from_file;
      MaterialButton createFromFile = ViewBindings.findChildViewById(rootView, id);
      if (createFromFile == null) {
        break missingId;
      }

      id = R.id.create_from_qrcode;
      MaterialButton createFromQrcode = ViewBindings.findChildViewById(rootView, id);
      if (createFromQrcode == null) {
        break missingId;
      }

      // The root is not looked up by id; it is the given view itself, so this cast throws
      // ClassCastException if that view is not a ConstraintLayout.
      ConstraintLayout root = (ConstraintLayout) rootView;

      // Reached only after all three buttons were found; rootView and root are passed as the same
      // view.
      return new AddTunnelsBottomSheetBinding((ConstraintLayout) rootView, createEmpty,
          createFromFile, createFromQrcode, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
