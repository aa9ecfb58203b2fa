/*
 * Binds a Q&A item row under a ConstraintLayout root: an anchor image, an avatar, a body layout,
 * the content text, a count text, a RelativeLayout named content, a pin icon, a pinned background
 * view and a thumbs-up button. Both inflate overloads inflate without attaching and then call
 * bind, which performs nine lookups in declaration order. It throws a NullPointerException
 * carrying the resource name of the first view it cannot find. The app's own custom views are
 * resolved the same way as the platform widgets.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.comment.ThumbsUpButton;
import tv.vhx.ui.AvatarView;
import tv.vhx.util.ui.AnchorImageView;

public final class QnaItemLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AnchorImageView commentAnchor;

  @NonNull
  public final AvatarView commentAvatar;

  @NonNull
  public final ConstraintLayout commentBody;

  @NonNull
  public final TextView commentContent;

  @NonNull
  public final TextView commentsAmount;

  /**
   * Looked up with the app's R.id.content, which is a separate id from android.R.id.content.
   */
  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final AppCompatImageView pinImageview;

  /**
   * Typed as a plain View, so code using it has only the base View API without a cast.
   */
  @NonNull
  public final View pinnedBackground;

  @NonNull
  public final ThumbsUpButton thumbsUp;

  private QnaItemLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull AnchorImageView commentAnchor, @NonNull AvatarView commentAvatar,
      @NonNull ConstraintLayout commentBody, @NonNull TextView commentContent,
      @NonNull TextView commentsAmount, @NonNull RelativeLayout content,
      @NonNull AppCompatImageView pinImageview, @NonNull View pinnedBackground,
      @NonNull ThumbsUpButton thumbsUp) {
    this.rootView = rootView;
    this.commentAnchor = commentAnchor;
    this.commentAvatar = commentAvatar;
    this.commentBody = commentBody;
    this.commentContent = commentContent;
    this.commentsAmount = commentsAmount;
    this.content = content;
    this.pinImageview = pinImageview;
    this.pinnedBackground = pinnedBackground;
    this.thumbsUp = thumbsUp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QnaItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QnaItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so bind receives this layout's own root; the parent only supplies layout
    // params.
    View root = inflater.inflate(R.layout.qna_item_layout, parent, false);
    // Calls addView on the parent, so attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QnaItemLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A failed lookup breaks with id set to the missing view, so the error path always knows which
    // one failed.
    missingId: {
      id = R.id.comment_anchor;
      AnchorImageView commentAnchor = ViewBindings.findChildViewById(rootView, id);
      if (commentAnchor == null) {
        break missingId;
      }

      id = R.id.comment_avatar;
      AvatarView commentAvatar = ViewBindings.findChildViewById(rootView, id);
      if (commentAvatar == null) {
        break missingId;
      }

      id = R.id.comment_body;
      ConstraintLayout commentBody = ViewBindings.findChildViewById(rootView, id);
      if (commentBody == null) {
        break missingId;
      }

      id = R.id.comment_content;
      TextView commentContent = ViewBindings.findChildViewById(rootView, id);
      if (commentContent == null) {
        break missingId;
      }

      id = R.id.comments_amount;
      TextView commentsAmount = ViewBindings.findChildViewById(rootView, id);
      if (commentsAmount == null) {
        break missingId;
      }

      id = R.id.content;
      RelativeLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.pin_imageview;
      AppCompatImageView pinImageview = ViewBindings.findChildViewById(rootView, id);
      if (pinImageview == null) {
        break missingId;
      }

      // This id is spelled pinnedBackground in camel case, unlike the snake_case ids around it, so
      // any rename must match that spelling.
      id = R.id.pinnedBackground;
      View pinnedBackground = ViewBindings.findChildViewById(rootView, id);
      if (pinnedBackground == null) {
        break missingId;
      }

      id = R.id.thumbs_up;
      // The generic result is cast to ThumbsUpButton on assignment; a view of another type with
      // this id throws ClassCastException.
      ThumbsUpButton thumbsUp = ViewBindings.findChildViewById(rootView, id);
      if (thumbsUp == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout top view; all nine children are non-null here.
      return new QnaItemLayoutBinding((ConstraintLayout) rootView, commentAnchor, commentAvatar,
          commentBody, commentContent, commentsAmount, content, pinImageview, pinnedBackground,
          thumbsUp);
    }
    // Example: if comment_anchor is absent, id is still R.id.comment_anchor and its full resource
    // name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
