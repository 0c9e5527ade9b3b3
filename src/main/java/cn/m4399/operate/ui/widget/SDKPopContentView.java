/*
 * A floating logo with a pop-up list that the user can tap open, drag across the screen and
 * release, after which it snaps to the edge whose region holds the release point. The view never
 * moves itself: each position, expand and collapse goes out through the PopWindowCallback, which
 * must be set before any state change. A state machine ties touches to visuals. A drag starts once
 * movement passes the slop. Collapsing restarts a 3 s timer that swaps the logo for a smaller edge
 * image, and expanding cancels that timer. Child views are looked up on the first measure pass, so
 * no state change may run before it.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.control.lifecycle.LifecycleManager;
import cn.m4399.operate.store.SessionManager;
import cn.m4399.operate.util.DensityUtil;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class SDKPopContentView extends LinearLayout {
    private static final String TAG = "SDKPopContentView";
    private ImageView logoView;
    private View listView;
    /**
     * Starts collapsed with no silent timer posted; the first timer comes with the first collapse.
     */
    private State state = State.COLLAPSE;
    private float touchX;
    private float touchY;
    private float interceptX;
    private float interceptY;
    /**
     * Movement in pixels, on either axis, that turns a press into a drag.
     */
    private int touchSlop = 10;
    /**
     * The x used when snapping to a side: 0 puts the release point at the left side or at the
     * screen width.
     */
    private int sideOffset = 0;
    private PopWindowCallback callback;
    private boolean measured = false;
    /**
     * The edge chosen on the last release. It picks the silent image and the side on which the
     * list opens.
     */
    private Edge edge = Edge.LEFT;

    enum State {
        WAIT_BE_DRAG, EXPAND, COLLAPSE, DRAGING, SLIENT
    }

    enum Edge {
        TOP,LEFT,RIGHT,BOTTOM
    }
    private View logoContainer;


    /**
     * Posted 3000 ms after each collapse. Removed when a drag starts, on expand, on a new collapse
     * or by cancelCollapse.
     */
    private Runnable silentRunnable = new Runnable() {
        @Override
        public void run() {
            setState(State.SLIENT);
        }
    };
    private Handler mHandler = new Handler();

    public void setCallback(PopWindowCallback callback) {
        this.callback = callback;
    }

    public SDKPopContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children exist only after inflation, so lookup waits for the first measure and runs
        // once.
        if (!measured) {
            initViews();
            measured = true;
        }
    }

    private void initViews() {
        logoView = (ImageView) findViewById(FtnnRes.RId("pop_window_logo"));
        logoContainer = findViewById(FtnnRes.RId("pop_window_logo_container"));
        listView = findViewById(FtnnRes.RId("pop_window_list"));
        logoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleState();
            }
        });
        View viewUser = listView.findViewById(FtnnRes.RId("pop_window_list_user"));
        viewUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LifecycleManager.openUserCenter(listView.getContext());
                setState(State.COLLAPSE);
            }
        });
        View viewCircle = listView.findViewById(FtnnRes.RId("pop_window_list_circle"));
        viewCircle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LifecycleManager.getInstance().openCircle();
                setState(State.COLLAPSE);
            }
        });

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int act = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();

        // An outside touch closes an open list and changes nothing else; it is never intercepted.
        if(ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            FtnnLog.d(TAG, "onInterceptTouchEvent touch out size ");
            if (listView.getVisibility() == View.VISIBLE) {
                setState(State.COLLAPSE);
            }
            return false;
        }

        switch (act) {
            case MotionEvent.ACTION_DOWN:
                interceptX = x;
                interceptY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Slop is measured from the down point in this view's coordinates. An open list or
                // a silent logo never starts a drag.
                boolean moveX = (int) Math.abs(x - interceptX) > touchSlop;
                boolean moveY = (int) Math.abs(y - interceptY) > touchSlop;
                if ((moveX || moveY) && state != State.EXPAND
                        && state != State.SLIENT) {
                    setState(State.WAIT_BE_DRAG);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A press that passed the slop but was never dragged falls back to collapsed,
                // which also restarts the silent timer.
                if (state == State.WAIT_BE_DRAG) {
                    setState(State.COLLAPSE);
                }
                break;
        }
        Log.d(TAG, "onIntercept touch " + act + " touch state " + state);
        // Intercepting from WAIT_BE_DRAG on sends the rest of the gesture to onTouchEvent instead
        // of the child views.
        if (state == State.WAIT_BE_DRAG) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "onDown " + touchX + " , " + touchY);
                // Raw screen coordinates are used because update positions the window in screen
                // terms. The log above prints the previous press.
                touchX = event.getRawX();
                touchY = event.getRawY();
                if (state == State.EXPAND) {
                    FtnnLog.d(TAG, "onTouch down with expand state");
                    toggleState();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == State.WAIT_BE_DRAG || state == State.DRAGING) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    Log.d(TAG, "onTouch " + x + " , " + y);
                    // Assigned directly, since the silent timer was already removed on entering
                    // WAIT_BE_DRAG.
                    state = State.DRAGING;
                    touchX = x;
                    touchY = y;
                    update(x, y, -1, -1);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == State.DRAGING) {
                    // A cancelled drag ends as a release does. Collapsing restarts the 3 s silent
                    // timer; the edge chosen in handleTouchUp is set long before that timer reads it.
                    setState(State.COLLAPSE);
                    handleTouchUp(event);
                }
                break;
        }
        return false;
    }

    /**
     * WAIT_BE_DRAG and DRAGING only cancel the silent timer; EXPAND, COLLAPSE and SLIENT redraw
     * the logo and list.
     */
    private void setState(State to) {
        state = to;
        switch (to) {
            case WAIT_BE_DRAG:
                state = State.WAIT_BE_DRAG;
                mHandler.removeCallbacks(silentRunnable);
                break;
            case EXPAND:
                state = State.EXPAND;
                showExpandView();
                break;
            case COLLAPSE:
                state = State.COLLAPSE;
                showCollapseView();
                break;
            case DRAGING:
                state = State.DRAGING;
                mHandler.removeCallbacks(silentRunnable);
                break;
            case SLIENT:
                state = State.SLIENT;
                showSilentView();
                break;
        }
    }

    private void showSilentView() {
        FtnnLog.d(TAG, "showSlientView ");
        logoView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        logoView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Padding pushes the smaller silent image toward the screen side. For BOTTOM, the top
        // padding is the view width minus the image height. For RIGHT, the left padding is the
        // width minus the image width, with right gravity in the logo's FrameLayout parent.
        if(edge == Edge.BOTTOM) {
            int pad = getWidth() - getResources().getDrawable(
                    FtnnRes.RDrawable("m4399_ope_pop_logo_slient_bottom")).getIntrinsicHeight();
            logoView.setPadding(0, pad, 0, 0);
        } else if(edge == Edge.RIGHT) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) logoView.getLayoutParams();
            lp.gravity = Gravity.RIGHT;
            int pad = getWidth() - getResources().getDrawable(
                    FtnnRes.RDrawable("m4399_ope_pop_logo_slient_right")).getIntrinsicWidth();
            logoView.setPadding(pad, 0, 0, 0);
        } else {
            logoView.setPadding(0,0,0,0);
        }
        String drawable;
        if(edge == Edge.LEFT) {
            drawable = "m4399_ope_pop_logo_slient_left";
        } else if(edge == Edge.RIGHT) {
            drawable = "m4399_ope_pop_logo_slient_right";
        } else if(edge == Edge.TOP) {
            drawable = "m4399_ope_pop_logo_slient_top";
        } else {
            drawable = "m4399_ope_pop_logo_slient_bottom";
        }
        logoView.setImageResource(FtnnRes.RDrawable(drawable));
    }

    private void showCollapseView() {
        mHandler.removeCallbacks(silentRunnable);
        listView.setVisibility(View.GONE);
        // Runs on every collapse, including the one that ends each drag.
        callback.onCollapse();
        int padding = DensityUtil.dpToPx(5f);
        int size = DensityUtil.dpToPx(60f);
        logoView.setPadding(padding, padding, padding, padding);
        logoView.getLayoutParams().width = size;
        logoView.getLayoutParams().height = size;
        logoView.setImageResource(FtnnRes.RDrawable("m4399_ope_pop_logo"));
        FtnnLog.d(TAG, "showCollapseView ");
        // After 3000 ms without interaction, the collapsed logo turns into the silent image.
        mHandler.postDelayed(silentRunnable, 3000);
    }

    private void showExpandView() {
        mHandler.removeCallbacks(silentRunnable);
        // A right-edge logo puts the list before it in this layout; every other edge puts the list
        // after it.
        if(edge == Edge.RIGHT) {
            layoutListRight();
        } else {
            layoutListLeft();
        }
        listView.setVisibility(View.VISIBLE);
        callback.onExpand();
    }

    /**
     * Keeps the logo's center at least half a logo height inside the top and bottom, and its left
     * edge at or above 0, then reports the top-left point. With a logo height of 120 and a device
     * height of 1920, y 1900 clamps to 1860 and is reported as 1800, and y 0 clamps to 60 and is
     * reported as 0.
     */
    private void update(int screenX, int screenY, int width, int height) {
        int maxY = SessionManager.getInstance().getDeviceInfo().getHeight();
        int top = logoView.getHeight() / 2;
        int left = logoView.getWidth() / 2;
        if(screenY > maxY - top){
            screenY = maxY - top;
        } else if(screenY < top) {
            screenY = top;
        }
        callback.updatePosition(Math.max(0, screenX - left), screenY - top, width, height);
    }

    private void handleTouchUp(MotionEvent event) {
        int expectY = (int) event.getRawY();
        int expectX = (int) event.getRawX();

        int pos = computeTouchPosition(expectX, expectY);

        // Left and right keep the release y and move x to the side. Top and bottom keep x and move
        // y, which update then clamps.
        if (pos == 1) {
            expectX = sideOffset;
            edge = Edge.LEFT;
        } else if (pos == 2) {
            expectX = SessionManager.getInstance().getDeviceInfo().getWidth() - sideOffset;
            edge = Edge.RIGHT;
        } else if(pos == 3) {
            expectY = SessionManager.getInstance().getDeviceInfo().getHeight();
            edge = Edge.BOTTOM;
        } else {
            expectY = 0;
            edge = Edge.TOP;
        }

        Log.d(TAG, "handleTouchUp target " + expectX + " , " + expectY);
        moveTo(expectX, expectY);
    }

    private void moveTo(int x, int y) {
        update(x, y, -1, -1);
    }

    /**
     * Returns 0 for the top sixth, 1 or 2 for the left or right half of the middle band, and 3 for
     * the bottom sixth. On 1080 x 1920, rate is 320, so (800, 1000) gives 2 and (100, 1700) gives
     * 3. Rect.contains excludes the right and bottom borders, so a point on the far border matches
     * no band and falls back to 0, the top.
     */
    private int computeTouchPosition(int x, int y) {
        int screenWidth = SessionManager.getInstance().getDeviceInfo()
                .getWidth();
        int screenHeight = SessionManager.getInstance().getDeviceInfo()
                .getHeight();
        int leftRight = screenWidth >> 1;
        int rate = screenHeight / 6;
        for (int i = 0; i < 4; i++) {
            Rect rect = new Rect();
            int top, bottom, left, right;
            if (i == 0) {
                top = 0;
                bottom = rate;
                left = 0;
                right = screenWidth;
            } else if (i == 1 || i == 2) {
                top = rate;
                bottom = screenHeight - rate;
                left = leftRight * (i - 1);
                right = leftRight * i;
            } else {
                top = screenHeight - rate;
                bottom = screenHeight;
                left = 0;
                right = screenWidth;
            }
            rect.set(left, top, right, bottom);
            FtnnLog.d(TAG, "computeTouchPos " + rect.toString());
            if (rect.contains(x, y)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * An open list collapses, a collapsed logo expands, and a silent logo wakes to collapsed.
     * During WAIT_BE_DRAG or DRAGING nothing happens.
     */
    public void toggleState() {
        if (listView.getVisibility() == View.VISIBLE) {
            setState(State.COLLAPSE);
        } else if (state == State.COLLAPSE) {
            setState(State.EXPAND);
        } else if (state == State.SLIENT) {
            setState(State.COLLAPSE);
        }
    }

    private void layoutListLeft() {
        // bringChildToFront moves a child to the end of this layout, leaving the logo first and
        // the list second. The index test skips reordering when that order already holds.
        if (indexOfChild(logoContainer) != 0) {
            listView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_bg"));
            bringChildToFront(listView);
        }
    }

    private void layoutListRight() {
        // Moves the logo to the end so the list comes first, with the right-facing background.
        if (indexOfChild(logoContainer) == 0) {
            listView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_bg_right"));
            bringChildToFront(logoContainer);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With the list open, back collapses it and is consumed. The key-up that follows finds the
        // list collapsed and passes on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (State.EXPAND == state) {
                setState(State.COLLAPSE);
                return true;
            }
            return super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Removes only the pending silent timer; state and visuals stay as they are.
     */
    public void cancelCollapse() {
        mHandler.removeCallbacks(silentRunnable);
    }
}
