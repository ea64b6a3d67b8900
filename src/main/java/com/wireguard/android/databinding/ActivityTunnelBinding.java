/*
 * Wraps the activity_tunnel layout, keeping typed references to a floating action button, two
 * image views and a list view under a LinearLayout root. inflate builds the tree from the layout
 * resource and passes it to bind, which looks up the four views by id in order and throws on the
 * first missing one. A binding is only ever built with all four views present.
 */
package com.wireguard.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wireguard.android.R;

public final class ActivityTunnelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FloatingActionButton btRefresh;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivMenu;

  @NonNull
  public final ListView lvTunnels;

  /**
   * Private, so the only way to get an instance is through bind, which checks each argument first.
   */
  private ActivityTunnelBinding(@NonNull LinearLayout rootView,
      @NonNull FloatingActionButton btRefresh, @NonNull ImageView ivBack, @NonNull ImageView ivMenu,
      @NonNull ListView lvTunnels) {
    this.rootView = rootView;
    this.btRefresh = btRefresh;
    this.ivBack = ivBack;
    this.ivMenu = ivMenu;
    this.lvTunnels = lvTunnels;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTunnelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTunnelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout's root; attachToParent true
    // requires a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.activity_tunnel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTunnelBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so after a break it holds the id of the first view that
    // was not found, which is then turned into a resource name for the exception.
    missingId: {
      id = R.id.btRefresh;
      // The lookup result is assigned to a FloatingActionButton, so a view of another type
      // carrying this id throws ClassCastException here instead of reaching the missing-view
      // branch.
      FloatingActionButton btRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btRefresh == null) {
        break missingId;
      }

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

      id = R.id.lvTunnels;
      ListView lvTunnels = ViewBindings.findChildViewById(rootView, id);
      if (lvTunnels == null) {
        break missingId;
      }

      // All four views were found; the root is cast to LinearLayout, which throws if the tree has
      // another root type.
      return new ActivityTunnelBinding((LinearLayout) rootView, btRefresh, ivBack, ivMenu,
          lvTunnels);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
