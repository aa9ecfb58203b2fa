/*
 * Binds the collection screen's views to typed fields in one step: bind calls find once per
 * required child and passes the results straight to the private constructor. find throws at the
 * first missing ID. Because Java evaluates arguments left to right, that is the first absent child
 * in argument order. Only bind is offered, so the caller must inflate the layout first.
 */
package tv.vhx.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import tv.vhx.R;
import tv.vhx.video.ItemContentView;

/**
 * Holds the views of the fragment_collection resource: the collapsing header, the toolbars and the
 * item content.
 */
public final class FragmentCollectionBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout because bind casts the given root to it; passing a child view
   * instead fails there.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView collapsedTitle;

  @NonNull
  public final View collapseBackButton;

  @NonNull
  public final AppBarLayout collectionAppBarLayout;

  @NonNull
  public final View collectionInfoTrailer;

  @NonNull
  public final ImageView collectionThumb;

  @NonNull
  public final Toolbar collectionToolbar;

  @NonNull
  public final ItemContentView itemContentView;

  @NonNull
  public final ListHeaderRowBinding listHeaderRow;

  @NonNull
  public final View mediaRoutButtonContainer;

  @NonNull
  public final View toolbar;

  private FragmentCollectionBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView collapsedTitle, @NonNull View collapseBackButton,
      @NonNull AppBarLayout collectionAppBarLayout, @NonNull View collectionInfoTrailer,
      @NonNull ImageView collectionThumb, @NonNull Toolbar collectionToolbar,
      @NonNull ItemContentView itemContentView, @NonNull ListHeaderRowBinding listHeaderRow,
      @NonNull View mediaRoutButtonContainer, @NonNull View toolbar) {
    this.rootView = rootView;
    this.collapsedTitle = collapsedTitle;
    this.collapseBackButton = collapseBackButton;
    this.collectionAppBarLayout = collectionAppBarLayout;
    this.collectionInfoTrailer = collectionInfoTrailer;
    this.collectionThumb = collectionThumb;
    this.collectionToolbar = collectionToolbar;
    this.itemContentView = itemContentView;
    this.listHeaderRow = listHeaderRow;
    this.mediaRoutButtonContainer = mediaRoutButtonContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * T is inferred from the constructor parameter each call feeds. A child of the wrong class
   * therefore passes the null check and then fails in bind with a ClassCastException instead.
   */
  @NonNull
  private static <T extends View> T find(@NonNull View rootView, int id) {
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  @NonNull
  public static FragmentCollectionBinding bind(@NonNull View rootView) {
    // The header row is a nested binding: its view is found here first, and then
    // ListHeaderRowBinding.bind checks that view's own children, so a fault inside it surfaces
    // from that class.
    return new FragmentCollectionBinding((CoordinatorLayout) rootView,
        find(rootView, R.id.collapsed_title), find(rootView, R.id.collapse_back_button),
        find(rootView, R.id.collection_app_bar_layout), find(rootView, R.id.collection_info_trailer),
        find(rootView, R.id.collection_thumb), find(rootView, R.id.collection_toolbar),
        find(rootView, R.id.item_content_view),
        ListHeaderRowBinding.bind(find(rootView, R.id.list_header_row)),
        find(rootView, R.id.media_rout_button_container), find(rootView, R.id.toolbar));
  }
}
