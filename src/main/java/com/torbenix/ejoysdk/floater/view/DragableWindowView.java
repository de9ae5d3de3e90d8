/*
 * Makes a window-hosted frame draggable by touch while still passing taps on as clicks.
 * onInterceptTouchEvent records the raw down point and whether it falls inside the window's bounds
 * less a configurable padding. Once the finger travels more than MIN_MOVE_DISTANCE pixels on
 * either axis, it takes over the gesture and calls the listener's onStart. After that,
 * onTouchEvent reports onMoving and onDrop with the position the window's top-left corner would
 * have, while a gesture that never became a drag ends in callOnClick. The padding comes from JSON
 * through setDragPaddingParams, and setDragable must be called first for the game's choice to
 * shape that step.
 */
package com.torbenix.ejoysdk.floater.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torbenix.ejoysdk.floater.interfaces.drag.DragListener;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

public class DragableWindowView extends FrameLayout {

    /**
     * When true, a red translucent overlay is drawn over the draggable area so its bounds can be
     * seen; see updateAssistanceView.
     */
    protected boolean debuggable = false;

    /**
     * Pixels the finger must travel from the down point on the x or y axis before the gesture
     * counts as a drag.
     */
    private static final int MIN_MOVE_DISTANCE = 10;
    private static final String TAG = "DragableWindowView";

    /**
     * True from the move that starts a drag until up or cancel; while set, onTouchEvent consumes
     * every event.
     */
    private boolean mDragging = false;
    /**
     * Value onInterceptTouchEvent returns, ORed with the superclass result; true hands the rest of
     * the gesture to onTouchEvent.
     */
    private boolean mTouchIntercepted = false;
    /**
     * Raw screen position of the down event, the origin for the MIN_MOVE_DISTANCE check.
     */
    private float mDownX;
    private float mDownY;

    /**
     * 按下时相对浮标窗口左上角的offset
     */
    private float mDownOffsetX;
    private float mDownOffsetY;

    /**
     * Raw position of the latest event, written by both onInterceptTouchEvent and onTouchEvent.
     */
    private float mOriginX;
    private float mOriginY;
    /**
     * Null means the whole window is draggable at touch down; a non-null value shrinks the area
     * from each edge.
     */
    private DragPaddingParams mDragPaddingParams;
    /**
     * Whether the down point lay inside the draggable area; decided once per gesture at down and
     * checked on every later move.
     */
    private boolean mInterceptDraggableArea = true;
    private DragListener mDragListener;
    private View mDraggableAssistanceView;
    /**
     * Master switch: when false, touch handling falls straight through to FrameLayout.
     */
    private boolean mDragable = true;
    private boolean mHasDragableParameter = false;// 是否有游戏端设置的浮标draggable参数

    public DragableWindowView(Context context) {
        super(context);
        this.setClickable(true);
    }

    /**
     * True only if the down point was in the draggable area and the latest point has moved more
     * than MIN_MOVE_DISTANCE on either axis. For example, with a down at (100, 200) and a current
     * point of (105, 212), dy is 12 > 10, so this returns true.
     */
    private boolean needUpdatePosition() {
        return mInterceptDraggableArea && (Math.abs(mOriginX - mDownX) > MIN_MOVE_DISTANCE
            || Math.abs(mOriginY - mDownY) > MIN_MOVE_DISTANCE);
    }

    /**
     * These four helpers forward to the listener and do nothing when none is set.
     */
    private void onDragCancel(float x, float y) {
        if (mDragListener != null) {
            mDragListener.onCancel(x, y);
        }
    }

    private void onDragDrop(float x, float y) {
        if (mDragListener != null) {
            mDragListener.onDrop(x, y);
        }
    }

    private void onDragMoving(float x, float y) {
        if (mDragListener != null) {
            mDragListener.onMoving(x, y);
        }
    }

    private void onDragStart(float x, float y) {
        if (mDragListener != null) {
            mDragListener.onStart(x, y);
        }
    }

    /**
     * 手指按压时，判断是否在可拖拽区域内
     */
    private boolean shouldInterceptDraggableWhenTouchDown() {
        // Without padding params, or when the view is not hosted with WindowManager.LayoutParams,
        // the whole view counts as draggable.
        boolean needUpdatePosition = true;
        if (mDragPaddingParams != null) {
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            if (layoutParams instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) layoutParams;
                int currentX = windowParams.x;
                int currentY = windowParams.y;
                // Padding in pixels, scaled to the current window size once fractions have been
                // fixed in onSizeChanged.
                DragPaddingParams paddingParams =
                    mDragPaddingParams.checkPaddingAreaWithPercent(windowParams.width, windowParams.height);
                // Area edges in the window's coordinates, bounds inclusive. For example, a window
                // at (50, 100) sized 200x100 with padding 20/10/20/10 gives left 70, right 230,
                // top 110 and bottom 190, so a touch at (60, 150) is outside on x and the gesture
                // will not drag.
                int left = currentX + paddingParams.left;
                int right = windowParams.width + currentX - paddingParams.right;
                int top = currentY + paddingParams.top;
                int bottom = windowParams.height + currentY - paddingParams.bottom;
                boolean x_in_area = !(mOriginX < left || mOriginX > right);
                boolean y_in_area = !(mOriginY < top || mOriginY > bottom);
                needUpdatePosition = x_in_area && y_in_area;

                LogUtil.d(TAG,
                    "needUpdatePosition:" + needUpdatePosition + ", x:" + mOriginX + ", y:" + mOriginY + "\uff0c left:"
                        + left + ", right:" + right + ", top:" + top + ", bottom:" + bottom + ", x_in_area:" + x_in_area
                        + ", y_in_area:" + y_in_area);
            }
        }
        return needUpdatePosition;
    }

    /**
     * Rebuilds the debug overlay after the current work on the UI thread. A w and h greater than
     * zero scale the padding to that size, while the 0, 0 passed by setDragPaddingParams uses the
     * padding as stored.
     */
    private void updateAssistanceView(final int w, final int h) {
        if (debuggable) {
            if (mDragPaddingParams != null) {
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDraggableAssistanceView != null) {
                            // Only one overlay exists at a time; the previous one is dropped
                            // before a new one is added.
                            DragableWindowView.this.removeView(mDraggableAssistanceView);
                        }
                        DragPaddingParams checkPaddingParams = mDragPaddingParams;
                        // The padding may have been taken away since this was posted; then no
                        // overlay is drawn.
                        if (checkPaddingParams == null) {
                            return;
                        }
                        if (w > 0 && h > 0) {
                            checkPaddingParams = mDragPaddingParams.checkPaddingAreaWithPercent(w, h);
                        }
                        ViewGroup.LayoutParams params = DragableWindowView.this.getLayoutParams();
                        mDraggableAssistanceView = new DraggableAssistanceView(DragableWindowView.this.getContext());
                        mDraggableAssistanceView.setBackgroundColor(0xccff0000);

                        // The overlay's size is the layout size less the padding on each side, and
                        // its margins equal the padding, so it covers exactly the draggable area.
                        FrameLayout.LayoutParams assistanceParams = new FrameLayout.LayoutParams(
                            params.width - checkPaddingParams.left - checkPaddingParams.right,
                            params.height - checkPaddingParams.bottom - checkPaddingParams.top);
                        assistanceParams.leftMargin = checkPaddingParams.left;
                        assistanceParams.topMargin = checkPaddingParams.top;
                        assistanceParams.rightMargin = checkPaddingParams.right;
                        assistanceParams.bottomMargin = checkPaddingParams.bottom;

                        DragableWindowView.this.addView(mDraggableAssistanceView, assistanceParams);
                    }
                });
            }
        }
    }

    /**
     * Stores the touch's offset from the window's top-left; subtracting it from later raw points
     * gives the window's new top-left. For example, a window at (50, 100) with a down at (80, 130)
     * gives an offset of (30, 30), so a move to (180, 230) reports (150, 200).
     */
    private void updateDownOffset(float x, float y) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) layoutParams;
            mDownOffsetX = x - windowParams.x;
            mDownOffsetY = y - windowParams.y;
        }
    }

    /**
     * Every addView variant marks the child clickable, so a child with default touch handling
     * claims the down event and later moves keep passing through onInterceptTouchEvent.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        child.setClickable(true);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        child.setClickable(true);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setClickable(true);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        child.setClickable(true);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        child.setClickable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mDragable) {// 处理不可拖拽流程
            return super.onInterceptTouchEvent(event);
        }

        int action = event.getAction();
        // Raw coordinates are screen-relative, so they stay comparable while the window itself
        // moves.
        mOriginX = event.getRawX();
        mOriginY = event.getRawY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture starts with no drag and no interception, and the draggable-area
                // test is fixed here for the whole gesture.
                mTouchIntercepted = false;
                mDragging = false;
                mDownX = mOriginX;
                mDownY = mOriginY;
                mInterceptDraggableArea = shouldInterceptDraggableWhenTouchDown();
                updateDownOffset(mOriginX, mOriginY);// 只关注DOWN时刻的offset

                break;
            case MotionEvent.ACTION_MOVE:
                // Once a move passes the threshold this returns true, so the framework cancels the
                // child's gesture and sends the following events to onTouchEvent.
                mTouchIntercepted = needUpdatePosition();
                if (mTouchIntercepted && !mDragging && mDragable) {
                    onDragStart(mOriginX, mOriginY);
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mTouchIntercepted = needUpdatePosition();
                } else {
                    this.callOnClick();// 未发生拖拽，调用click
                    return mTouchIntercepted | super.onInterceptTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:

                if (mDragging) {// 如果cancel事件时已经在拖拽中
                    // Cancel reports the raw touch point, not the offset-adjusted window position
                    // that onMoving and onDrop get.
                    onDragCancel(mOriginX, mOriginY);
                }

                mTouchIntercepted = false;
                mDragging = false;
                break;
        }

        return mTouchIntercepted | super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtil.d(TAG, "onSizeChanged w:" + w + ", h:" + h);
        if (mDragPaddingParams != null) {
            mDragPaddingParams.updateHostViewWidthHeight(w, h);
        }
        updateAssistanceView(w, h);
    }

    /**
     * 拖拽中消费触摸事件，并回调移动/放下
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragging) {
            // do update position
            mOriginX = event.getRawX();
            mOriginY = event.getRawY();
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Subtracting the down offset turns the finger position into the window's
                    // top-left, which the listener can use to place the window.
                    onDragMoving(mOriginX - mDownOffsetX, mOriginY - mDownOffsetY);
                    break;
                case MotionEvent.ACTION_UP:
                    onDragDrop(mOriginX - mDownOffsetX, mOriginY - mDownOffsetY);
                    mDragging = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A gesture that the system cancels mid-drag ends the drag as a cancel.
                    onDragCancel(mOriginX, mOriginY);
                    mDragging = false;
                    break;
            }
            // All events are consumed while dragging, so the frame's own click handling never sees
            // them.
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setDragListener(DragListener dragListener) {
        mDragListener = dragListener;
    }

    /**
     * A null argument clears the padding; any other value builds a new params object, so fractions
     * are recomputed at the next size change and raw pixels are used until then.
     */
    public void setDragPaddingParams(JSONObject params) {
        if (params == null) {
            LogUtil.d(TAG, "setDragPaddingParams params is null, set to null");
            mDragPaddingParams = null;
        } else {
            mDragPaddingParams = new DragPaddingParams(params);
            LogUtil.d(TAG, "setDragPaddingParams params NOT is null, left:" + mDragPaddingParams.left + ", top:"
                + mDragPaddingParams.top + ", right:" + mDragPaddingParams.right + ", bottom:"
                + mDragPaddingParams.bottom);
        }
        if (!mHasDragableParameter) {// 游戏未设置draggable，有dragpadding即可拖动
            mDragable = mDragPaddingParams != null;
            LogUtil.d(TAG,
                "game not set draggable parameter, and now has drag padding, set draggable:" + mDragable
                    + ", dragpadding:" + mDragPaddingParams);
        } else if (mDragable && mDragPaddingParams == null) {
            mDragPaddingParams = new DragPaddingParams();// 游戏设置可拖动，无padding时，设置一个left,right,top,bottom=0的padding
            LogUtil.d(TAG, "game has set draggable parameter to true, but drag_padding is nil, set to default");
        } else if (!mDragable && mDragPaddingParams != null) {
            mDragPaddingParams = null;
            LogUtil.d(TAG, "game has set draggable parameter to false, but has drag_padding, set to nil");
        }
        LogUtil.d(TAG, mDragPaddingParams != null
            ? "setDragPaddingParams mDragPaddingParams is not null:" + mDragPaddingParams
            : "setDragPaddingParams mDragPaddingParams is null");

        updateAssistanceView(0, 0);
    }

    /**
     * Must be called before setDragPaddingParams to affect it, since the flag decides there
     * whether padding alone sets draggability. For example, setDragable(true, true) followed by
     * null padding yields zero padding, making the whole window draggable.
     */
    public void setDragable(boolean dragable, boolean hasDragableParameter) {
        mDragable = dragable;
        mHasDragableParameter = hasDragableParameter;
    }

    /**
     * Overlay whose touch handler always returns false, so it never claims a gesture for itself.
     */
    private static class DraggableAssistanceView extends View {
        public DraggableAssistanceView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }

    /**
     * Padding in pixels from each edge, plus the same padding as fractions of the view size, fixed
     * at the first size change.
     */
    private static class DragPaddingParams {

        public DragPaddingParams(JSONObject params) {
            // optInt yields 0 for a missing or non-numeric key, so absent sides add no padding.
            left = params.optInt("left");
            right = params.optInt("right");
            top = params.optInt("top");
            bottom = params.optInt("bottom");
        }

        public DragPaddingParams() {
        }

        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;

        float leftPercent;
        float rightPercent;
        float topPercent;
        float bottomPercent;
        boolean hasInitPercent = false;

        /**
         * Returns this object until fractions exist; afterwards it returns a new object with the
         * fractions applied to the given size. For example, leftPercent 0.1 at width 300 gives
         * left 30, truncated toward zero.
         */
        public DragPaddingParams checkPaddingAreaWithPercent(int width, int height) {
            if (hasInitPercent) {
                DragPaddingParams params = new DragPaddingParams();
                params.left = (int)(width * leftPercent);
                params.right = (int)(width * rightPercent);
                params.top = (int)(height * topPercent);
                params.bottom = (int)(height * bottomPercent);
                return params;
            } else {
                return this;
            }
        }

        @Override
        public String toString() {
            return "left:" + this.left + ", top:" + this.top + ", right:" + this.right + ", bottom:" + this.bottom;
        }

        /**
         * Runs once per object: the first call fixes the fractions and later calls return at once.
         * A zero width or height leaves that axis's fractions at 0, so scaled padding on that axis
         * is 0.
         */
        public void updateHostViewWidthHeight(int width, int height) {
            if (hasInitPercent) {
                return;
            }
            hasInitPercent = true;
            if (width > 0) {
                leftPercent = (float)left / width;
                // Capped at 1 so a side's padding never exceeds the full width; for example, left
                // 250 on width 200 gives 1.0, not 1.25.
                leftPercent = leftPercent <= 1.0f ? leftPercent : 1.0f;
                rightPercent = (float)right / width;
                rightPercent = rightPercent <= 1.0f ? rightPercent : 1.0f;
            }
            if (height > 0) {
                topPercent = (float)top / height;
                topPercent = topPercent <= 1.0f ? topPercent : 1.0f;
                bottomPercent = (float)bottom / height;
                bottomPercent = bottomPercent <= 1.0f ? bottomPercent : 1.0f;
            }

            LogUtil.d(TAG, "updateHostViewWidthHeight leftPercent:" + leftPercent + ", rightPercent:" + rightPercent
                + ", topPercent:" + topPercent + ", bottomPercent:" + bottomPercent + ", width:" + width + ", height:"
                + height);
        }
    }
}
