/*
 * Holds typed references to the two children of the browse_row layout: a RecyclerView list and a
 * title text view. inflate creates the layout, optionally attaches it, and passes the root to
 * bind. bind finds the list, then the title, by id and builds the binding or throws, naming the
 * missing id.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class BrowseRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rowList;

  @NonNull
  public final AppCompatTextView rowTitle;

  private BrowseRowBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView rowList,
      @NonNull AppCompatTextView rowTitle) {
    this.rootView = rootView;
    this.rowList = rowList;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BrowseRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BrowseRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // No attaching during inflation, so the new root reaches bind. A true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.browse_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BrowseRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.row_list;
      RecyclerView rowList = ViewBindings.findChildViewById(rootView, id);
      if (rowList == null) {
        break missingId;
      }

      id = R.id.row_title;
      AppCompatTextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // Both lookups succeeded here; the cast requires the layout's top view, a ConstraintLayout.
      return new BrowseRowBinding((ConstraintLayout) rootView, rowList, rowTitle);
    }
    // Reached only through a break, so id names whichever of row_list or row_title was missing,
    // with row_list taking priority.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
