// Stand-in for the LoopView wheel widget, which no registry serves: a vertical wheel of text
// rows with the selected row centred between two divider lines.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker. Every row is a fixed 48dp high (itemHeight px = 48 * display density), and the
 * wheel never wraps around. Drag rule: on ACTION_UP or ACTION_CANCEL the selection moves by
 * {@code Math.round(-totalDy / itemHeight)} rows, where totalDy is the finger's y at the end minus
 * its y at ACTION_DOWN (dragging up moves to later items), clamped to [0, size - 1]; then the
 * listener, if any, is called synchronously with the selected index. Setting items or a position
 * from code never calls the listener.
 */
public class LoopView extends View {
    private static final int VISIBLE_ROWS = 5;

    private final List<String> items = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;
    private OnItemSelectedListener listener;
    private int selected;
    private float downY;
    private float dragOffset;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        itemHeight = 48 * density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
        dividerPaint.setColor(Color.LTGRAY);
        dividerPaint.setStrokeWidth(Math.max(1f, density));
    }

    /** Shows each item's toString(); the current position is kept, clamped into the new list. */
    public void setItems(List<?> newItems) {
        items.clear();
        if (newItems != null) {
            for (Object item : newItems) items.add(String.valueOf(item));
        }
        selected = Math.max(0, Math.min(selected, items.size() - 1));
        dragOffset = 0;
        requestLayout();
        invalidate();
    }

    /** The wheel never wraps around, so this only confirms that mode. */
    public void setNotLoop() {
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    /** Text size of the rows, in sp. */
    public void setTextSize(float sp) {
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Selects the item at position; a position outside the items is ignored. */
    public void setCurrentPosition(int position) {
        if (position < 0 || position >= items.size()) return;
        selected = position;
        dragOffset = 0;
        invalidate();
    }

    /** Same as {@link #setCurrentPosition(int)}. */
    public void setInitPosition(int position) {
        setCurrentPosition(position);
    }

    /** The selected index. */
    public int getSelectedItem() {
        return selected;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String item : items) widest = Math.max(widest, textPaint.measureText(item));
        int wantWidth = (int) Math.ceil(widest + itemHeight) + getPaddingLeft() + getPaddingRight();
        int wantHeight = (int) Math.ceil(VISIBLE_ROWS * itemHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(wantWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wantHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // The row nearest the centre line while dragging (or the selection at rest) is dark.
        int centred = Math.round(selected - dragOffset / itemHeight);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < items.size(); i++) {
            float rowCenter = centerY + (i - selected) * itemHeight + dragOffset;
            if (rowCenter < -itemHeight || rowCenter > getHeight() + itemHeight) continue;
            float distance = Math.abs(rowCenter - centerY) / (getHeight() / 2f + itemHeight);
            int alpha = (int) (255 * Math.max(0.25f, 1f - distance));
            textPaint.setColor(i == centred ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0xAA, 0xAA, 0xAA));
            textPaint.setAlpha(i == centred ? 255 : alpha);
            canvas.drawText(items.get(i), centerX, rowCenter + baselineShift, textPaint);
        }
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(0, top, getWidth(), top, dividerPaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, dividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragOffset = 0;
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The rows follow the finger, but not past the first or last item.
                float maxDown = selected * itemHeight;
                float maxUp = Math.max(0, items.size() - 1 - selected) * itemHeight;
                dragOffset = Math.max(-maxUp, Math.min(maxDown, event.getY() - downY));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float totalDy = event.getY() - downY;
                dragOffset = 0;
                if (items.isEmpty()) {
                    invalidate();
                    return true;
                }
                int index = selected + Math.round(-totalDy / itemHeight);
                selected = Math.max(0, Math.min(items.size() - 1, index));
                invalidate();
                if (listener != null) listener.onItemSelected(selected);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
