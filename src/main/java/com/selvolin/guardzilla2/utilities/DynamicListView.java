package com.selvolin.guardzilla2.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selvolin.guardzilla2.Guardzilla;
import com.selvolin.guardzilla2.settings.DeviceListActivity;

import java.util.Collections;
import java.util.List;

/**
 * A list whose rows can be reordered by dragging once drag-and-drop is enabled: a long press lifts
 * the row, moving the finger past a neighbour's middle swaps the two in the item list, and lifting
 * the finger drops the row and asks DeviceListActivity to save the new order. While drag-and-drop
 * is off, a long press does what the list would otherwise do (the context menu).
 */
public class DynamicListView extends ListView {

    /**
     * Set by the activity; while null, a drop does not save the order.
     */
    public DeviceListActivity deviceListActivity = null;

    private List<DeviceListItem> mItemList = null;
    private boolean mDragNDropEnable = false;

    private boolean mCellIsMobile = false;
    private int mMobilePosition = INVALID_POSITION;
    private Bitmap mHoverCell = null;
    private int mHoverLeft = 0;
    private int mHoverStartTop = 0;
    private int mHoverTop = 0;
    private int mDownY = 0;
    private int mLastY = 0;

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press to the list, which opens the context menu.
                if (!mDragNDropEnable || mItemList == null) {
                    return false;
                }
                startDrag(view, position);
                return true;
            }
        });
    }

    public void setItemList(List<DeviceListItem> itemList) {
        mItemList = itemList;
    }

    public void setDragNDropEnable(boolean enable) {
        mDragNDropEnable = enable;
    }

    private void startDrag(View view, int position) {
        mMobilePosition = position;
        mHoverLeft = view.getLeft();
        mHoverStartTop = view.getTop();
        mHoverTop = mHoverStartTop;
        // A long press arrives without a new touch event, so the drag measures from the last
        // position seen in onTouchEvent.
        mDownY = mLastY;

        // The row's snapshot becomes the hover image; the row must have a non-zero size for
        // createBitmap.
        mHoverCell = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(mHoverCell));

        mCellIsMobile = true;
        updateRowVisibility();
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = (int) event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                mLastY = (int) event.getY();
                if (mCellIsMobile) {
                    // The hover image follows the finger, e.g. row top 200, press at 230, finger
                    // now at 260 gives hover top 230.
                    mHoverTop = mHoverStartTop + mLastY - mDownY;
                    handleCellSwitch();
                    scrollToHover();
                    invalidate();
                    // Consuming the move keeps the list from scrolling by itself while a row is
                    // dragged.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mCellIsMobile) {
                    endDrag();
                    // Only a lift saves; after a cancel the swaps already made stay in the item
                    // list unsaved.
                    saveOrder();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mCellIsMobile) {
                    endDrag();
                }
                break;
        }

        // The list still sees every event, so its own long-press detection keeps working.
        return super.onTouchEvent(event);
    }

    /**
     * Swaps the lifted row with the row above or below once the middle of the hover image passes
     * that row's middle.
     */
    private void handleCellSwitch() {
        int hoverMiddle = mHoverTop + mHoverCell.getHeight() / 2;

        View below = getViewForPosition(mMobilePosition + 1);
        // Only visible neighbours are compared, and at most one swap happens per move event.
        if (below != null && mMobilePosition + 1 < mItemList.size()
                && hoverMiddle > (below.getTop() + below.getBottom()) / 2) {
            swap(mMobilePosition, mMobilePosition + 1);
            return;
        }

        View above = getViewForPosition(mMobilePosition - 1);
        if (above != null && mMobilePosition - 1 >= 0
                && hoverMiddle < (above.getTop() + above.getBottom()) / 2) {
            swap(mMobilePosition, mMobilePosition - 1);
        }
    }

    private void swap(int from, int to) {
        Collections.swap(mItemList, from, to);
        // The dragged item's position follows it, so the hidden row and later comparisons use its
        // new place.
        mMobilePosition = to;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        Guardzilla.appendLog(String.format("Moved device from row %d to row %d", from, to));
    }

    /**
     * Scrolls the list when the hover image reaches its top or bottom edge, so rows out of view
     * can be reached.
     */
    private void scrollToHover() {
        // Each move event at an edge scrolls by half a row.
        int step = mHoverCell.getHeight() / 2;

        if (mHoverTop < 0 && canScrollVertically(-1)) {
            smoothScrollBy(-step, 0);
        } else if (mHoverTop + mHoverCell.getHeight() > getHeight() && canScrollVertically(1)) {
            smoothScrollBy(step, 0);
        }
    }

    private void endDrag() {
        mCellIsMobile = false;
        mMobilePosition = INVALID_POSITION;
        mHoverCell = null;
        updateRowVisibility();
        invalidate();
    }

    private void saveOrder() {
        // Taken into a local so the thread uses the activity set when the row was dropped.
        final DeviceListActivity activity = deviceListActivity;
        if (activity == null) {
            return;
        }
        // The new order goes to the database and the server, so it is saved off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread, so updateSortOrder must be callable from a background
                // thread.
                activity.updateSortOrder();
            }
        }).start();
    }

    private View getViewForPosition(int position) {
        // Turns an adapter position into a child index, e.g. first visible 5 and position 7 give
        // child 2; rows out of view give null.
        int index = position - getFirstVisiblePosition();
        if (index < 0 || index >= getChildCount()) {
            return null;
        }
        return getChildAt(index);
    }

    /**
     * Hides the row being dragged (the hover image stands in for it) and shows every other row;
     * rows are recycled, so a hidden row may come back for another item.
     */
    private void updateRowVisibility() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            boolean mobile = mCellIsMobile && (first + i == mMobilePosition);
            getChildAt(i).setVisibility(mobile ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void layoutChildren() {
        // Layout may rebind recycled rows to other items, so visibility is set again after every
        // layout.
        super.layoutChildren();
        updateRowVisibility();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows so the hover image is on top.
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            canvas.drawBitmap(mHoverCell, mHoverLeft, mHoverTop, null);
        }
    }
}
