/*
 * Binds a list_header_row view that callers have already inflated: bind finds the title TextView
 * under it and wraps both with the LinearLayout root.
 */
package tv.vhx.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

/**
 * Holds the views of the list_header_row resource.
 */
public final class ListHeaderRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView listHeaderTitle;

  private ListHeaderRowBinding(@NonNull LinearLayout rootView, @NonNull TextView listHeaderTitle) {
    this.rootView = rootView;
    this.listHeaderTitle = listHeaderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListHeaderRowBinding bind(@NonNull View rootView) {
    int id = R.id.list_header_title;
    // findChildViewById looks among the root's children, not at the root itself; a layout without
    // the title fails here with a message that names the id's resource entry.
    TextView listHeaderTitle = ViewBindings.findChildViewById(rootView, id);
    if (listHeaderTitle == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return new ListHeaderRowBinding((LinearLayout) rootView, listHeaderTitle);
  }
}
