/*
 * Binds the fourteen child views of the floating tab layout (four icons, four icon circles, four
 * tabs, the bar and the selector) to final fields, so callers reach them without lookups. inflate
 * adds the layout's views to the parent and passes that parent to bind. bind finds each child by
 * id in a fixed order and builds the binding only when every one is present.
 */
package com.valrebex.android.floatingtablayout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrebex.android.floatingtablayout.R;

/**
 * Binds the views of R.layout.floating_tab_layout, whose root is a merge: the views are inflated
 * into the given parent, which is then the root.
 */
public final class FloatingTabLayoutBinding implements ViewBinding {
  /**
   * The view passed to bind; after inflate it is the parent the views were added to, so getRoot
   * returns that parent and not a view of the layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView icon1;

  @NonNull
  public final ImageView icon2;

  @NonNull
  public final ImageView icon3;

  @NonNull
  public final ImageView icon4;

  @NonNull
  public final View iconCircle1;

  @NonNull
  public final View iconCircle2;

  @NonNull
  public final View iconCircle3;

  @NonNull
  public final View iconCircle4;

  @NonNull
  public final View tab1;

  @NonNull
  public final View tab2;

  @NonNull
  public final View tab3;

  @NonNull
  public final View tab4;

  @NonNull
  public final View tabBar;

  @NonNull
  public final View tabSelector;

  private FloatingTabLayoutBinding(@NonNull View rootView, @NonNull ImageView icon1,
      @NonNull ImageView icon2, @NonNull ImageView icon3, @NonNull ImageView icon4,
      @NonNull View iconCircle1, @NonNull View iconCircle2, @NonNull View iconCircle3,
      @NonNull View iconCircle4, @NonNull View tab1, @NonNull View tab2, @NonNull View tab3,
      @NonNull View tab4, @NonNull View tabBar, @NonNull View tabSelector) {
    this.rootView = rootView;
    this.icon1 = icon1;
    this.icon2 = icon2;
    this.icon3 = icon3;
    this.icon4 = icon4;
    this.iconCircle1 = iconCircle1;
    this.iconCircle2 = iconCircle2;
    this.iconCircle3 = iconCircle3;
    this.iconCircle4 = iconCircle4;
    this.tab1 = tab1;
    this.tab2 = tab2;
    this.tab3 = tab3;
    this.tab4 = tab4;
    this.tabBar = tabBar;
    this.tabSelector = tabSelector;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingTabLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A merge layout can only be inflated into a parent, and it always attaches to it.
    if (parent == null) {
      // The @NonNull annotation does not stop a null argument at runtime, so the check is made
      // here before inflating.
      throw new NullPointerException("parent");
    }
    // With a non-null parent this call attaches the inflated views to it, so its return value is
    // not needed.
    inflater.inflate(R.layout.floating_tab_layout, parent);
    // bind searches the whole parent, so a view with a matching id that the parent already held
    // may be found before the one just added.
    return bind(parent);
  }

  @NonNull
  public static FloatingTabLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the lookup in progress, so the error after this block names the child that
    // was not found.
    missingId: {
      // The lookups run in field order, and the first missing child ends the block, so a layout
      // missing several views reports only the earliest one.
      id = R.id.icon_1;
      // The search runs among rootView's children, not rootView itself.
      ImageView icon1 = ViewBindings.findChildViewById(rootView, id);
      if (icon1 == null) {
        break missingId;
      }

      id = R.id.icon_2;
      ImageView icon2 = ViewBindings.findChildViewById(rootView, id);
      if (icon2 == null) {
        break missingId;
      }

      id = R.id.icon_3;
      ImageView icon3 = ViewBindings.findChildViewById(rootView, id);
      if (icon3 == null) {
        break missingId;
      }

      id = R.id.icon_4;
      ImageView icon4 = ViewBindings.findChildViewById(rootView, id);
      if (icon4 == null) {
        break missingId;
      }

      id = R.id.icon_circle_1;
      View iconCircle1 = ViewBindings.findChildViewById(rootView, id);
      if (iconCircle1 == null) {
        break missingId;
      }

      id = R.id.icon_circle_2;
      View iconCircle2 = ViewBindings.findChildViewById(rootView, id);
      if (iconCircle2 == null) {
        break missingId;
      }

      id = R.id.icon_circle_3;
      View iconCircle3 = ViewBindings.findChildViewById(rootView, id);
      if (iconCircle3 == null) {
        break missingId;
      }

      id = R.id.icon_circle_4;
      View iconCircle4 = ViewBindings.findChildViewById(rootView, id);
      if (iconCircle4 == null) {
        break missingId;
      }

      id = R.id.tab_1;
      View tab1 = ViewBindings.findChildViewById(rootView, id);
      if (tab1 == null) {
        break missingId;
      }

      id = R.id.tab_2;
      View tab2 = ViewBindings.findChildViewById(rootView, id);
      if (tab2 == null) {
        break missingId;
      }

      id = R.id.tab_3;
      View tab3 = ViewBindings.findChildViewById(rootView, id);
      if (tab3 == null) {
        break missingId;
      }

      id = R.id.tab_4;
      View tab4 = ViewBindings.findChildViewById(rootView, id);
      if (tab4 == null) {
        break missingId;
      }

      id = R.id.tab_bar;
      View tabBar = ViewBindings.findChildViewById(rootView, id);
      if (tabBar == null) {
        break missingId;
      }

      id = R.id.tab_selector;
      View tabSelector = ViewBindings.findChildViewById(rootView, id);
      if (tabSelector == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded, so every field is non-null, as
      // annotated.
      return new FloatingTabLayoutBinding(rootView, icon1, icon2, icon3, icon4, iconCircle1,
          iconCircle2, iconCircle3, iconCircle4, tab1, tab2, tab3, tab4, tabBar, tabSelector);
    }
    // getResourceName turns the numeric id into its full name (package:id/entry) for the message,
    // and it throws Resources.NotFoundException for an id with no resource.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout without tab_selector, for example, fails here with a message ending in
    // id/tab_selector.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
