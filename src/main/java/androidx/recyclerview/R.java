package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int fastScrollEnabled = 2130969239;
    public static int fastScrollHorizontalThumbDrawable = 2130969240;
    public static int fastScrollHorizontalTrackDrawable = 2130969241;
    public static int fastScrollVerticalThumbDrawable = 2130969242;
    public static int fastScrollVerticalTrackDrawable = 2130969243;
    public static int layoutManager = 2130969502;
    public static int recyclerViewStyle = 2130969923;
    public static int reverseLayout = 2130969937;
    public static int spanCount = 2130970071;
    public static int stackFromEnd = 2130970098;
  }

  public static final class dimen {
    private dimen() {}

    public static int fastscroll_default_thickness = 2131165437;
    public static int fastscroll_margin = 2131165438;
    public static int fastscroll_minimum_range = 2131165439;
    public static int item_touch_helper_max_drag_scroll_per_frame = 2131165449;
    public static int item_touch_helper_swipe_escape_max_velocity = 2131165450;
    public static int item_touch_helper_swipe_escape_velocity = 2131165451;
  }

  public static final class id {
    private id() {}

    public static int item_touch_helper_previous_elevation = 2131428075;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] RecyclerView = {
      16842948, 16842987, 16842993, 2130969239, 2130969240,
      2130969241, 2130969242, 2130969243, 2130969502, 2130969937,
      2130970071, 2130970098
    };
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
  }
}
