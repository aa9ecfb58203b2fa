/*
 * Intercepts taps on links inside a TextView. When a finger lifts, it maps the touch point to a
 * character offset, looks for a URLSpan there and offers that URL to the listener passed to the
 * constructor. If the listener returns false, or no link lies under the point, the stock
 * LinkMovementMethod handling runs.
 */
package com.commit451.gitlab.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class InternalLinkMovementMethod extends LinkMovementMethod {

    private OnLinkClickedListener mOnLinkClickedListener;

    public InternalLinkMovementMethod(OnLinkClickedListener onLinkClickedListener) {
        mOnLinkClickedListener = onLinkClickedListener;
    }

    public interface OnLinkClickedListener {
        boolean onLinkClicked(String url);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Padding is subtracted and scroll added to put the point in layout coordinates;
            // without the scroll term, a scrolled TextView would hit the wrong line.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Start and end are both off, so only spans touching that one offset match; with
            // overlapping links the first returned wins.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                String url = link[0].getURL();
                boolean handled = mOnLinkClickedListener.onLinkClicked(url);
                // Returning true consumes the release, so the superclass never runs its own click
                // for this span.
                if (handled) {
                    return true;
                } else {
                    return super.onTouchEvent(widget, buffer, event);
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
