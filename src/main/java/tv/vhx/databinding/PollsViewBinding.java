/*
 * Binds the full poll panel under a ConstraintLayout root: a close button, a nested content
 * container, an image container, question and title texts, a top bar, a waiting-results label and
 * a RecyclerView. Callers inflate through either overload, and both delegate to bind. bind
 * resolves the eight children in declaration order and constructs the binding only once all are
 * found. The first absent id stops the search and is reported by name in a NullPointerException.
 * The binding then keeps every view in a final field, so later code reaches them without further
 * lookups.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class PollsViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView commentsCloseButton;

  /**
   * A ConstraintLayout nested inside the root, found by id; the root itself is not searched for
   * ids.
   */
  @NonNull
  public final ConstraintLayout contentContainer;

  @NonNull
  public final LinearLayout imageContainer;

  @NonNull
  public final AppCompatTextView pollsQuestion;

  @NonNull
  public final AppCompatTextView pollsTitle;

  @NonNull
  public final RelativeLayout pollsTopBar;

  @NonNull
  public final AppCompatTextView pollsWaitingResultsLabel;

  /**
   * The RecyclerView is exposed without an adapter; anything shown in it has to be set up by the
   * code using the binding.
   */
  @NonNull
  public final RecyclerView recyclerView;

  private PollsViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView commentsCloseButton, @NonNull ConstraintLayout contentContainer,
      @NonNull LinearLayout imageContainer, @NonNull AppCompatTextView pollsQuestion,
      @NonNull AppCompatTextView pollsTitle, @NonNull RelativeLayout pollsTopBar,
      @NonNull AppCompatTextView pollsWaitingResultsLabel, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.commentsCloseButton = commentsCloseButton;
    this.contentContainer = contentContainer;
    this.imageContainer = imageContainer;
    this.pollsQuestion = pollsQuestion;
    this.pollsTitle = pollsTitle;
    this.pollsTopBar = pollsTopBar;
    this.pollsWaitingResultsLabel = pollsWaitingResultsLabel;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PollsViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PollsViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the value passed to bind is this layout's root rather than the parent.
    View root = inflater.inflate(R.layout.polls_view, parent, false);
    // The parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PollsViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // ViewBindings.findChildViewById searches the root's children and their descendants, so each
    // id must belong to a view below the root.
    missingId: {
      id = R.id.comments_close_button;
      // The lookup order below decides which id is reported when several are missing; close button
      // first.
      ImageView commentsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (commentsCloseButton == null) {
        break missingId;
      }

      id = R.id.content_container;
      ConstraintLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.image_container;
      LinearLayout imageContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageContainer == null) {
        break missingId;
      }

      id = R.id.polls_question;
      AppCompatTextView pollsQuestion = ViewBindings.findChildViewById(rootView, id);
      if (pollsQuestion == null) {
        break missingId;
      }

      id = R.id.polls_title;
      AppCompatTextView pollsTitle = ViewBindings.findChildViewById(rootView, id);
      if (pollsTitle == null) {
        break missingId;
      }

      id = R.id.polls_top_bar;
      RelativeLayout pollsTopBar = ViewBindings.findChildViewById(rootView, id);
      if (pollsTopBar == null) {
        break missingId;
      }

      id = R.id.polls_waiting_results_label;
      AppCompatTextView pollsWaitingResultsLabel = ViewBindings.findChildViewById(rootView, id);
      if (pollsWaitingResultsLabel == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      // Example: if the first seven views exist and recycler_view does not, id stays
      // R.id.recycler_view and the error names it.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Reaching here means all eight lookups succeeded; the root cast still throws
      // ClassCastException if the top view is not a ConstraintLayout.
      return new PollsViewBinding((ConstraintLayout) rootView, commentsCloseButton, contentContainer,
          imageContainer, pollsQuestion, pollsTitle, pollsTopBar, pollsWaitingResultsLabel,
          recyclerView);
    }
    // Reached only through a break, so id is always the first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
