package com.tormetec.smartHome.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the items scroll past a middle row marked by two lines, and the item that
 * stops in that row is the selection. {@code offset} blank rows above and below let the first and
 * last items reach the middle, so the view shows offset * 2 + 1 rows.
 * <p>
 * Indexes given to {@link #setSeletion(int)} count items only. The index passed to
 * {@link OnWheelViewListener#onSelected(int, String)} counts the blank rows above too, that is
 * item index + offset.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        /**
         * Called when a scroll by the user has come to rest on an item.
         *
         * @param selectedIndex the item's index plus the offset
         * @param item          the item's text
         */
        void onSelected(int selectedIndex, String item);
    }

    private static final int ROW_HEIGHT_DP = 40;
    private static final int TEXT_SIZE_SP = 20;
    private static final int SETTLE_CHECK_MS = 50;
    private static final int COLOR_SELECTED = Color.BLACK;
    private static final int COLOR_NORMAL = Color.GRAY;
    private static final int COLOR_LINE = 0xFF83CDE6;

    private final Context context;
    private final LinearLayout views;
    private final int itemHeight;

    private List<String> items = new ArrayList<>();
    private int offset = 1;
    /** Index into items, without the offset. */
    private int selectedItem = 0;
    /** Set when the scroll position must be moved to selectedItem at the next layout. */
    private boolean pendingScroll = false;

    private OnWheelViewListener onWheelViewListener;

    private int initialY;
    /**
     * Polls the scroll position after the finger is lifted. Once it stops changing (a fling has
     * ended too), the wheel snaps to the nearest row and reports it.
     */
    private final Runnable scrollerTask = new Runnable() {
        @Override
        public void run() {
            int newY = getScrollY();
            if (initialY != newY) {
                initialY = newY;
                postDelayed(scrollerTask, SETTLE_CHECK_MS);
                return;
            }
            if (items.isEmpty()) {
                return;
            }
            int remainder = initialY % itemHeight;
            int divided = initialY / itemHeight;
            if (remainder == 0) {
                selectedItem = divided;
            } else if (remainder > itemHeight / 2) {
                selectedItem = divided + 1;
                smoothScrollTo(0, initialY - remainder + itemHeight);
            } else {
                selectedItem = divided;
                smoothScrollTo(0, initialY - remainder);
            }
            refreshItemColors();
            onSeletedCallBack();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROW_HEIGHT_DP,
                context.getResources().getDisplayMetrics());
        setVerticalScrollBarEnabled(false);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
        setBackground(new SelectionLinesDrawable());
    }

    /**
     * Number of blank rows above and below the items. Call it before setItems.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setItems(List<String> list) {
        items = new ArrayList<>(list);
        views.removeAllViews();
        for (int i = 0; i < offset; i++) {
            views.addView(createView(""));
        }
        for (String item : items) {
            views.addView(createView(item));
        }
        for (int i = 0; i < offset; i++) {
            views.addView(createView(""));
        }
        refreshItemColors();
        pendingScroll = true;
        requestLayout();
    }

    /**
     * Selects the item at this index (offset not counted). It may be called before setItems; the
     * wheel scrolls there once it is laid out. The listener is not called.
     */
    public void setSeletion(int position) {
        selectedItem = position;
        refreshItemColors();
        pendingScroll = true;
        requestLayout();
    }

    /**
     * The text of the item in the middle row.
     */
    public String getSeletedItem() {
        return items.get(selectedItem);
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        this.onWheelViewListener = onWheelViewListener;
    }

    private TextView createView(String text) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(COLOR_NORMAL);
        return tv;
    }

    /**
     * Darkens the row of the selected item and greys the others.
     */
    private void refreshItemColors() {
        int selectedRow = selectedItem + offset;
        for (int i = 0; i < views.getChildCount(); i++) {
            TextView tv = (TextView) views.getChildAt(i);
            tv.setTextColor(i == selectedRow ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    private void onSeletedCallBack() {
        if (onWheelViewListener != null) {
            onWheelViewListener.onSelected(selectedItem + offset, items.get(selectedItem));
        }
    }

    /**
     * The height always shows offset * 2 + 1 rows, whatever the layout asks for.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = itemHeight * (offset * 2 + 1);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScroll) {
            pendingScroll = false;
            scrollTo(0, selectedItem * itemHeight);
        }
    }

    /**
     * Keeps the selection on the row nearest the middle while scrolling, so getSeletedItem is
     * right even before the wheel has come to rest.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (items.isEmpty()) {
            return;
        }
        int position = (t + itemHeight / 2) / itemHeight;
        if (position < 0) {
            position = 0;
        } else if (position > items.size() - 1) {
            position = items.size() - 1;
        }
        if (position != selectedItem) {
            selectedItem = position;
            refreshItemColors();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            initialY = getScrollY();
            removeCallbacks(scrollerTask);
            postDelayed(scrollerTask, SETTLE_CHECK_MS);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(scrollerTask);
        super.onDetachedFromWindow();
    }

    /**
     * Background with the two lines around the middle row. A ScrollView draws its background
     * without the scroll offset, so the lines stay put while the items move.
     */
    private class SelectionLinesDrawable extends Drawable {
        private final Paint paint = new Paint();

        SelectionLinesDrawable() {
            paint.setColor(COLOR_LINE);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    context.getResources().getDisplayMetrics()));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float left = bounds.left + bounds.width() / 6f;
            float right = bounds.left + bounds.width() * 5 / 6f;
            float top = bounds.top + itemHeight * offset;
            float bottom = bounds.top + itemHeight * (offset + 1);
            canvas.drawLine(left, top, right, top, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
