// Stand-in for materialrangebar's RangeBar (not served): a bar of ticks with two draggable pins and a change listener.
package com.appyvet.materialrangebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.draralin.R;

/**
 * Ticks run from mrb_tickStart to mrb_tickEnd by mrb_tickInterval (layout attributes, default
 * 0..5 by 1). A pin's value is its tick's value, as text without a fraction when whole.
 */
public class RangeBar extends View {
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                String leftPinValue, String rightPinValue);
    }

    private final float tickStart;
    private final float tickEnd;
    private final float tickInterval;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pinRadius;
    private OnRangeBarChangeListener listener;
    private int leftIndex;
    private int rightIndex;
    private boolean draggingLeft;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
        tickStart = a.getFloat(R.styleable.RangeBar_mrb_tickStart, 0f);
        tickEnd = a.getFloat(R.styleable.RangeBar_mrb_tickEnd, 5f);
        tickInterval = a.getFloat(R.styleable.RangeBar_mrb_tickInterval, 1f);
        a.recycle();
        rightIndex = getTickCount() - 1;
        float density = context.getResources().getDisplayMetrics().density;
        pinRadius = 10 * density;
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(Color.DKGRAY);
        rangePaint.setStrokeWidth(4 * density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private int getTickCount() {
        return Math.max(1, Math.round((tickEnd - tickStart) / tickInterval) + 1);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the pins to the ticks nearest the values (kept on the bar) and tells the listener. */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int last = getTickCount() - 1;
        int left = Math.round((leftPinValue - tickStart) / tickInterval);
        int right = Math.round((rightPinValue - tickStart) / tickInterval);
        // Values outside the bar are logged and then clamped to the nearest end tick, and pins
        // given in reverse order are swapped, so this stub never rejects a pair. The library's
        // RangeBar instead throws IllegalArgumentException for a value out of range. For example,
        // on the default 0..5 bar, the values (-2, 7) become indexes -2 and 7, which are clamped
        // to 0 and 5.
        if (left < 0 || right > last) {
            Log.w("RangeBar", "pin values " + leftPinValue + ", " + rightPinValue + " kept within " + tickStart + ".." + tickEnd);
        }
        left = Math.max(0, Math.min(last, left));
        right = Math.max(0, Math.min(last, right));
        setPins(Math.min(left, right), Math.max(left, right));
    }

    private void setPins(int left, int right) {
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, valueText(leftIndex), valueText(rightIndex));
        }
    }

    private String valueText(int index) {
        float value = tickStart + index * tickInterval;
        return value == Math.rint(value) ? String.valueOf(Math.round(value)) : String.valueOf(value);
    }

    private float xOf(int index) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * pinRadius;
        int count = getTickCount();
        return getPaddingLeft() + pinRadius + (count > 1 ? width * index / (count - 1) : 0);
    }

    private int indexAt(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * pinRadius;
        int count = getTickCount();
        int index = width > 0 ? Math.round((x - getPaddingLeft() - pinRadius) / width * (count - 1)) : 0;
        return Math.max(0, Math.min(count - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(4 * pinRadius + textPaint.getTextSize()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - 2 * pinRadius;
        canvas.drawLine(xOf(0), y, xOf(getTickCount() - 1), y, barPaint);
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, rangePaint);
        for (int index : new int[] {leftIndex, rightIndex}) {
            canvas.drawCircle(xOf(index), y, pinRadius, rangePaint);
            canvas.drawText(valueText(index), xOf(index), y - 2 * pinRadius, textPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(index - leftIndex) < Math.abs(index - rightIndex)
                        || (index < leftIndex && leftIndex == rightIndex);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int left = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
                int right = draggingLeft ? rightIndex : Math.max(index, leftIndex);
                if (left != leftIndex || right != rightIndex) {
                    setPins(left, right);
                }
                return true;
            default:
                return true;
        }
    }
}
