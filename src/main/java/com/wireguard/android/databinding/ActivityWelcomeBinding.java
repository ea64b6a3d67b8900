/*
 * Wraps the activity_welcome layout, keeping typed references to nineteen of its views plus the
 * root LinearLayout, among them a RelativeLayout, several LinearLayout containers, text views and
 * editable fields. inflate builds the tree from the layout resource and passes it to bind, which
 * looks up each view by id in a fixed order and throws on the first one missing. A binding exists
 * only once every listed view has been found, and its final fields never change afterward.
 */
package com.wireguard.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wireguard.android.R;

public final class ActivityWelcomeBinding implements ViewBinding {
  /**
   * Top of the bound tree, narrowed to LinearLayout by bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The only RelativeLayout among the bound views; bind looks it up first.
   */
  @NonNull
  public final RelativeLayout coverAll;

  @NonNull
  public final ImageView ivPrivacy;

  @NonNull
  public final LinearLayout llPromptForgot;

  @NonNull
  public final LinearLayout llPromptIn;

  /**
   * Spelled llPromtUp, matching the resource id R.id.llPromtUp that bind uses; renaming one
   * without the other breaks the lookup.
   */
  @NonNull
  public final LinearLayout llPromtUp;

  @NonNull
  public final LinearLayout llSignIn;

  @NonNull
  public final LinearLayout llSignUp;

  @NonNull
  public final TextView loginButton;

  /**
   * loginEmail, loginPassword, signEmail, signName and signPassword are the five views bound as
   * EditText; the rest of the text views are plain TextView.
   */
  @NonNull
  public final EditText loginEmail;

  @NonNull
  public final EditText loginPassword;

  @NonNull
  public final TextView promptForgot;

  @NonNull
  public final TextView promptIn;

  @NonNull
  public final TextView promtUp;

  @NonNull
  public final TextView signButton;

  @NonNull
  public final EditText signEmail;

  @NonNull
  public final EditText signName;

  @NonNull
  public final EditText signPassword;

  @NonNull
  public final TextView tvLogin;

  @NonNull
  public final TextView tvPrivacy;

  /**
   * Takes the root and the nineteen views in the order bind looks them up; private so bind is the
   * only caller.
   */
  private ActivityWelcomeBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout coverAll, @NonNull ImageView ivPrivacy,
      @NonNull LinearLayout llPromptForgot, @NonNull LinearLayout llPromptIn,
      @NonNull LinearLayout llPromtUp, @NonNull LinearLayout llSignIn, @NonNull LinearLayout llSignUp,
      @NonNull TextView loginButton, @NonNull EditText loginEmail, @NonNull EditText loginPassword,
      @NonNull TextView promptForgot, @NonNull TextView promptIn, @NonNull TextView promtUp,
      @NonNull TextView signButton, @NonNull EditText signEmail, @NonNull EditText signName,
      @NonNull EditText signPassword, @NonNull TextView tvLogin, @NonNull TextView tvPrivacy) {
    this.rootView = rootView;
    this.coverAll = coverAll;
    this.ivPrivacy = ivPrivacy;
    this.llPromptForgot = llPromptForgot;
    this.llPromptIn = llPromptIn;
    this.llPromtUp = llPromtUp;
    this.llSignIn = llSignIn;
    this.llSignUp = llSignUp;
    this.loginButton = loginButton;
    this.loginEmail = loginEmail;
    this.loginPassword = loginPassword;
    this.promptForgot = promptForgot;
    this.promptIn = promptIn;
    this.promtUp = promtUp;
    this.signButton = signButton;
    this.signEmail = signEmail;
    this.signName = signName;
    this.signPassword = signPassword;
    this.tvLogin = tvLogin;
    this.tvPrivacy = tvPrivacy;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Form with no parent, so the tree is neither given container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's root instead of the parent; the parent
    // only informs layout params, and a true attachToParent needs it to be non-null for addView
    // below.
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelcomeBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break out of this block leaves id holding the first
    // absent view; if coverAll through loginButton are found but loginEmail is not, the exception
    // names R.id.loginEmail and no later lookups run.
    missingId: {
      id = R.id.coverAll;
      RelativeLayout coverAll = ViewBindings.findChildViewById(rootView, id);
      if (coverAll == null) {
        break missingId;
      }

      id = R.id.ivPrivacy;
      ImageView ivPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (ivPrivacy == null) {
        break missingId;
      }

      id = R.id.llPromptForgot;
      LinearLayout llPromptForgot = ViewBindings.findChildViewById(rootView, id);
      if (llPromptForgot == null) {
        break missingId;
      }

      id = R.id.llPromptIn;
      LinearLayout llPromptIn = ViewBindings.findChildViewById(rootView, id);
      if (llPromptIn == null) {
        break missingId;
      }

      id = R.id.llPromtUp;
      LinearLayout llPromtUp = ViewBindings.findChildViewById(rootView, id);
      if (llPromtUp == null) {
        break missingId;
      }

      id = R.id.llSignIn;
      LinearLayout llSignIn = ViewBindings.findChildViewById(rootView, id);
      if (llSignIn == null) {
        break missingId;
      }

      id = R.id.llSignUp;
      LinearLayout llSignUp = ViewBindings.findChildViewById(rootView, id);
      if (llSignUp == null) {
        break missingId;
      }

      id = R.id.loginButton;
      TextView loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginEmail;
      // The result is assigned to an EditText, so a view with this id but of another type throws
      // ClassCastException instead of taking the missing-view path.
      EditText loginEmail = ViewBindings.findChildViewById(rootView, id);
      if (loginEmail == null) {
        break missingId;
      }

      id = R.id.loginPassword;
      EditText loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.promptForgot;
      TextView promptForgot = ViewBindings.findChildViewById(rootView, id);
      if (promptForgot == null) {
        break missingId;
      }

      id = R.id.promptIn;
      TextView promptIn = ViewBindings.findChildViewById(rootView, id);
      if (promptIn == null) {
        break missingId;
      }

      // Looked up by R.id.promtUp, spelled as in the field name.
      id = R.id.promtUp;
      TextView promtUp = ViewBindings.findChildViewById(rootView, id);
      if (promtUp == null) {
        break missingId;
      }

      id = R.id.signButton;
      TextView signButton = ViewBindings.findChildViewById(rootView, id);
      if (signButton == null) {
        break missingId;
      }

      id = R.id.signEmail;
      EditText signEmail = ViewBindings.findChildViewById(rootView, id);
      if (signEmail == null) {
        break missingId;
      }

      id = R.id.signName;
      EditText signName = ViewBindings.findChildViewById(rootView, id);
      if (signName == null) {
        break missingId;
      }

      id = R.id.signPassword;
      EditText signPassword = ViewBindings.findChildViewById(rootView, id);
      if (signPassword == null) {
        break missingId;
      }

      id = R.id.tvLogin;
      TextView tvLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvLogin == null) {
        break missingId;
      }

      id = R.id.tvPrivacy;
      TextView tvPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacy == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups succeeded; the root cast throws if the tree's root
      // is not a LinearLayout.
      return new ActivityWelcomeBinding((LinearLayout) rootView, coverAll, ivPrivacy,
          llPromptForgot, llPromptIn, llPromtUp, llSignIn, llSignUp, loginButton, loginEmail,
          loginPassword, promptForgot, promptIn, promtUp, signButton, signEmail, signName,
          signPassword, tvLogin, tvPrivacy);
    }
    // getResourceName turns the stored id into its resource name for the message, so the exception
    // shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
