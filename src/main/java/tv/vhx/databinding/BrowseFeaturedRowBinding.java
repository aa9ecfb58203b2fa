/*
 * Holds typed references to the two children of the browse_featured_row layout: an
 * AutoScrollableRecyclerView and a ScrollingPagerIndicator. inflate creates the layout, optionally
 * attaches it, and hands the root to bind. bind finds both views by id, list first, and builds the
 * binding or throws, naming the first missing id.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

import tv.vhx.R;
import tv.vhx.browse.AutoScrollableRecyclerView;

public final class BrowseFeaturedRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AutoScrollableRecyclerView featuredRowList;

  @NonNull
  public final ScrollingPagerIndicator pageIndicator;

  private BrowseFeaturedRowBinding(@NonNull ConstraintLayout rootView,
      @NonNull AutoScrollableRecyclerView featuredRowList,
      @NonNull ScrollingPagerIndicator pageIndicator) {
    this.rootView = rootView;
    this.featuredRowList = featuredRowList;
    this.pageIndicator = pageIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowseFeaturedRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowseFeaturedRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the new root rather than the parent reaches bind. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.browse_featured_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowseFeaturedRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.featured_row_list;
      // The call's generic result is cast on assignment, so a view of another class under this id
      // throws ClassCastException on this line instead of the missing-view error.
      AutoScrollableRecyclerView featuredRowList = ViewBindings.findChildViewById(rootView, id);
      if (featuredRowList == null) {
        break missingId;
      }

      id = R.id.page_indicator;
      ScrollingPagerIndicator pageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicator == null) {
        break missingId;
      }

      // Casting the root requires the top view of this layout, a ConstraintLayout.
      return new BrowseFeaturedRowBinding((ConstraintLayout) rootView, featuredRowList,
          pageIndicator);
    }
    // If both views are missing, only featured_row_list is named, since its lookup comes first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
