/*
 * Wraps the activity_subscription layout, keeping typed references to seven of its views plus the
 * root LinearLayout. Callers either use inflate, which builds the view tree from the layout
 * resource and hands it to bind, or call bind on a tree they already have. bind looks up each view
 * by id in a fixed order, stops at the first one that is absent and throws with its resource name,
 * so any binding it returns has every field set. The fields are final and only the private
 * constructor assigns them, so a binding keeps the same views for its whole life.
 */
package com.wireguard.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wireguard.android.R;

public final class ActivitySubscriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivMenu;

  @NonNull
  public final ProgressBar prgSubs;

  @NonNull
  public final ListView tabSubsList;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvRequired;

  @NonNull
  public final TextView tvSubs;

  /**
   * Private, so instances come only from bind, which supplies every view already checked for null.
   */
  private ActivitySubscriptionBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack,
      @NonNull ImageView ivMenu, @NonNull ProgressBar prgSubs, @NonNull ListView tabSubsList,
      @NonNull TextView tvEmail, @NonNull TextView tvRequired, @NonNull TextView tvSubs) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivMenu = ivMenu;
    this.prgSubs = prgSubs;
    this.tabSubsList = tabSubsList;
    this.tvEmail = tvEmail;
    this.tvRequired = tvRequired;
    this.tvSubs = tvSubs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Form with no parent: the tree gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed here so the inflater returns the layout's own root rather than the parent;
    // parent only supplies layout params, and attaching is done separately below. A true
    // attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its id in id, so breaking out of this block leaves id naming the
    // first view not found; for example, if ivBack exists but ivMenu does not, the message is
    // built from R.id.ivMenu.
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

      id = R.id.prg_subs;
      ProgressBar prgSubs = ViewBindings.findChildViewById(rootView, id);
      if (prgSubs == null) {
        break missingId;
      }

      id = R.id.tab_subs_list;
      ListView tabSubsList = ViewBindings.findChildViewById(rootView, id);
      if (tabSubsList == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvRequired;
      TextView tvRequired = ViewBindings.findChildViewById(rootView, id);
      if (tvRequired == null) {
        break missingId;
      }

      id = R.id.tvSubs;
      TextView tvSubs = ViewBindings.findChildViewById(rootView, id);
      if (tvSubs == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast throws ClassCastException if the
      // given root is not a LinearLayout.
      return new ActivitySubscriptionBinding((LinearLayout) rootView, ivBack, ivMenu, prgSubs,
          tabSubsList, tvEmail, tvRequired, tvSubs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
