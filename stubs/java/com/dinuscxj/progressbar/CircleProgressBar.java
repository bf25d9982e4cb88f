// Stand-in for the CircleProgressBar widget, which no registry serves: a circular track with a
// progress arc and a formatted text in the middle.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a grey ring, an arc from 12 o'clock clockwise covering progress/max of it, and the
 * formatter's text for (progress, max) in the centre ("NN%" when no formatter is set).
 * Progress is kept within [0, max].
 */
public class CircleProgressBar extends View {
    /** Turns the progress into the centre text. */
    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ProgressFormatter formatter;
    private int max = 100;
    private int progress;

    /**
     * Layout attributes go only to View here, so the grey track, blue arc, dark 16dp text and 4dp
     * strokes are fixed. The library instead reads its own styleable attributes, such as style,
     * colours and sizes, from attrs.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0x2F, 0x8F, 0xF0));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        textPaint.setTextSize(16 * density);
    }

    public void setMax(int max) {
        this.max = Math.max(0, max);
        progress = Math.min(progress, this.max);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public void setProgressFormatter(ProgressFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int want = (int) (100 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(want, widthMeasureSpec), resolveSize(want, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = arcPaint.getStrokeWidth() / 2f;
        float left = getPaddingLeft() + half, top = getPaddingTop() + half;
        float right = getWidth() - getPaddingRight() - half, bottom = getHeight() - getPaddingBottom() - half;
        float size = Math.min(right - left, bottom - top);
        float cx = (left + right) / 2f, cy = (top + bottom) / 2f;
        oval.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        canvas.drawOval(oval, trackPaint);
        if (max > 0 && progress > 0) canvas.drawArc(oval, -90, 360f * progress / max, false, arcPaint);
        CharSequence text = formatter != null ? formatter.format(progress, max)
                : (max > 0 ? progress * 100 / max : 0) + "%";
        if (text != null) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(text, 0, text.length(), cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
        }
    }
}
