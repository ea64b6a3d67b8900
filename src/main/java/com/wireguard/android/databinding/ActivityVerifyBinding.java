/*
 * Wraps the activity_verify layout, keeping typed references to twenty-two of its views plus the
 * root LinearLayout. inflate builds the tree from the layout resource and hands it to bind; bind
 * can also be called on a tree the caller inflated. bind looks up the views one by one in a fixed
 * order, stops at the first one that is absent and throws a NullPointerException naming it, so a
 * returned binding never holds a null view. Fields are final and set once by the private
 * constructor.
 */
package com.wireguard.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wireguard.android.R;

public final class ActivityVerifyBinding implements ViewBinding {
  /**
   * Top of the bound tree; bind narrows the given root to LinearLayout before storing it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivMenu;

  /**
   * Container bound separately from tvKeyBs; the two have different ids and different types.
   */
  @NonNull
  public final LinearLayout llKeyBs;

  @NonNull
  public final TextView tvEmail;

  /**
   * tvKey0 to tvKey9 are ten separate fields, each with its own id, and bind looks them up in that
   * numeric order.
   */
  @NonNull
  public final TextView tvKey0;

  @NonNull
  public final TextView tvKey1;

  @NonNull
  public final TextView tvKey2;

  @NonNull
  public final TextView tvKey3;

  @NonNull
  public final TextView tvKey4;

  @NonNull
  public final TextView tvKey5;

  @NonNull
  public final TextView tvKey6;

  @NonNull
  public final TextView tvKey7;

  @NonNull
  public final TextView tvKey8;

  @NonNull
  public final TextView tvKey9;

  /**
   * Typed as ImageView despite the tv prefix the other key fields share, so code expecting a
   * TextView here cannot use it as one.
   */
  @NonNull
  public final ImageView tvKeyBs;

  @NonNull
  public final TextView tvResend;

  @NonNull
  public final TextView tvSentHint;

  @NonNull
  public final TextView tvTimeCounter;

  /**
   * tvVerify1 to tvVerify4 are four separate views looked up last, in numeric order.
   */
  @NonNull
  public final TextView tvVerify1;

  @NonNull
  public final TextView tvVerify2;

  @NonNull
  public final TextView tvVerify3;

  @NonNull
  public final TextView tvVerify4;

  /**
   * Takes the root followed by the twenty-two views in the same order bind finds them; private so
   * bind is the only caller.
   */
  private ActivityVerifyBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack,
      @NonNull ImageView ivMenu, @NonNull LinearLayout llKeyBs, @NonNull TextView tvEmail,
      @NonNull TextView tvKey0, @NonNull TextView tvKey1, @NonNull TextView tvKey2,
      @NonNull TextView tvKey3, @NonNull TextView tvKey4, @NonNull TextView tvKey5,
      @NonNull TextView tvKey6, @NonNull TextView tvKey7, @NonNull TextView tvKey8,
      @NonNull TextView tvKey9, @NonNull ImageView tvKeyBs, @NonNull TextView tvResend,
      @NonNull TextView tvSentHint, @NonNull TextView tvTimeCounter, @NonNull TextView tvVerify1,
      @NonNull TextView tvVerify2, @NonNull TextView tvVerify3, @NonNull TextView tvVerify4) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivMenu = ivMenu;
    this.llKeyBs = llKeyBs;
    this.tvEmail = tvEmail;
    this.tvKey0 = tvKey0;
    this.tvKey1 = tvKey1;
    this.tvKey2 = tvKey2;
    this.tvKey3 = tvKey3;
    this.tvKey4 = tvKey4;
    this.tvKey5 = tvKey5;
    this.tvKey6 = tvKey6;
    this.tvKey7 = tvKey7;
    this.tvKey8 = tvKey8;
    this.tvKey9 = tvKey9;
    this.tvKeyBs = tvKeyBs;
    this.tvResend = tvResend;
    this.tvSentHint = tvSentHint;
    this.tvTimeCounter = tvTimeCounter;
    this.tvVerify1 = tvVerify1;
    this.tvVerify2 = tvVerify2;
    this.tvVerify3 = tvVerify3;
    this.tvVerify4 = tvVerify4;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    // Form with no parent, so the tree is neither given container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so it returns the layout's own root; attaching, when
    // asked, happens below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_verify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVerifyBinding bind(@NonNull View rootView) {
    int id;
    // Before each lookup its id goes into id, so a break out of this block leaves id naming the
    // first absent view; if every view up to tvKey4 is found but tvKey5 is not, the exception
    // names R.id.tvKey5 and the later lookups never run.
    missingId: {
      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivMenu;
      ImageView ivMenu = ViewBindings.findChildViewById(rootView, id);
      if (ivMenu == null) {
        break missingId;
      }

      id = R.id.llKeyBs;
      // Each lookup's result is assigned to the declared field type, so a view with the right id
      // but an incompatible type throws ClassCastException rather than taking the missing-view
      // path.
      LinearLayout llKeyBs = ViewBindings.findChildViewById(rootView, id);
      if (llKeyBs == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvKey0;
      TextView tvKey0 = ViewBindings.findChildViewById(rootView, id);
      if (tvKey0 == null) {
        break missingId;
      }

      id = R.id.tvKey1;
      TextView tvKey1 = ViewBindings.findChildViewById(rootView, id);
      if (tvKey1 == null) {
        break missingId;
      }

      id = R.id.tvKey2;
      TextView tvKey2 = ViewBindings.findChildViewById(rootView, id);
      if (tvKey2 == null) {
        break missingId;
      }

      id = R.id.tvKey3;
      TextView tvKey3 = ViewBindings.findChildViewById(rootView, id);
      if (tvKey3 == null) {
        break missingId;
      }

      id = R.id.tvKey4;
      TextView tvKey4 = ViewBindings.findChildViewById(rootView, id);
      if (tvKey4 == null) {
        break missingId;
      }

      id = R.id.tvKey5;
      TextView tvKey5 = ViewBindings.findChildViewById(rootView, id);
      if (tvKey5 == null) {
        break missingId;
      }

      id = R.id.tvKey6;
      TextView tvKey6 = ViewBindings.findChildViewById(rootView, id);
      if (tvKey6 == null) {
        break missingId;
      }

      id = R.id.tvKey7;
      TextView tvKey7 = ViewBindings.findChildViewById(rootView, id);
      if (tvKey7 == null) {
        break missingId;
      }

      id = R.id.tvKey8;
      TextView tvKey8 = ViewBindings.findChildViewById(rootView, id);
      if (tvKey8 == null) {
        break missingId;
      }

      id = R.id.tvKey9;
      TextView tvKey9 = ViewBindings.findChildViewById(rootView, id);
      if (tvKey9 == null) {
        break missingId;
      }

      id = R.id.tvKeyBs;
      // The result goes to an ImageView variable, matching the field type above.
      ImageView tvKeyBs = ViewBindings.findChildViewById(rootView, id);
      if (tvKeyBs == null) {
        break missingId;
      }

      id = R.id.tvResend;
      TextView tvResend = ViewBindings.findChildViewById(rootView, id);
      if (tvResend == null) {
        break missingId;
      }

      id = R.id.tvSentHint;
      TextView tvSentHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSentHint == null) {
        break missingId;
      }

      id = R.id.tvTimeCounter;
      TextView tvTimeCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeCounter == null) {
        break missingId;
      }

      id = R.id.tvVerify1;
      TextView tvVerify1 = ViewBindings.findChildViewById(rootView, id);
      if (tvVerify1 == null) {
        break missingId;
      }

      id = R.id.tvVerify2;
      TextView tvVerify2 = ViewBindings.findChildViewById(rootView, id);
      if (tvVerify2 == null) {
        break missingId;
      }

      id = R.id.tvVerify3;
      TextView tvVerify3 = ViewBindings.findChildViewById(rootView, id);
      if (tvVerify3 == null) {
        break missingId;
      }

      id = R.id.tvVerify4;
      TextView tvVerify4 = ViewBindings.findChildViewById(rootView, id);
      if (tvVerify4 == null) {
        break missingId;
      }

      // Reached only after all twenty-two lookups succeeded; the root cast throws if the tree's
      // root is not a LinearLayout.
      return new ActivityVerifyBinding((LinearLayout) rootView, ivBack, ivMenu, llKeyBs, tvEmail,
          tvKey0, tvKey1, tvKey2, tvKey3, tvKey4, tvKey5, tvKey6, tvKey7, tvKey8, tvKey9, tvKeyBs,
          tvResend, tvSentHint, tvTimeCounter, tvVerify1, tvVerify2, tvVerify3, tvVerify4);
    }
    // getResourceName turns the numeric id into its resource name so the message shows which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
