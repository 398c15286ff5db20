/*
 * Draws weight records as a line chart inside a PAD-wide margin. setData stores the time and
 * weight lists with a goal and requests a redraw, and onDraw maps each point to pixels. The
 * vertical range spans the weights and the goal, widened by one unit each way. The horizontal
 * range runs from the first time to the last, so the times should be ascending and are read at the
 * same indexes as the weights.
 */
package com.tormetec.smartHome.WeighScale.Chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A plain line chart: weights placed by their time from left to right and scaled between the
 * lowest and highest of the weights and the goal, which is drawn as a red line.
 */
public class WeightChartView extends View {
    private static final float PAD = 48;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goalLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Date> times = new ArrayList<>();
    private List<Float> weights = new ArrayList<>();
    private float goal;

    public WeightChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        line.setColor(0xFF3669F4);
        line.setStrokeWidth(4);
        goalLine.setColor(0xFFE53935);
        goalLine.setStrokeWidth(2);
        text.setColor(Color.DKGRAY);
        text.setTextSize(28);
    }

    public void setData(List<Date> times, List<Float> weights, float goal) {
        this.times = times;
        this.weights = weights;
        this.goal = goal;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = PAD, right = getWidth() - PAD, top = PAD, bottom = getHeight() - PAD;
        canvas.drawLine(left, bottom, right, bottom, text);
        canvas.drawLine(left, top, left, bottom, text);
        if (weights.isEmpty()) {
            canvas.drawText("No records", left + PAD, (top + bottom) / 2, text);
            return;
        }
        // Starting min and max at the goal keeps the goal line inside the plot even when every
        // weight is above or below it.
        float min = goal, max = goal;
        for (float w : weights) {
            min = Math.min(min, w);
            max = Math.max(max, w);
        }
        // One unit of room above and below, so a flat line does not sit on the border.
        min -= 1;
        max += 1;
        // span is at least 1 ms, so the x division never divides by zero when all records share
        // one time.
        long first = times.get(0).getTime(), span = Math.max(1, times.get(times.size() - 1).getTime() - first);
        float goalY = bottom - (goal - min) / (max - min) * (bottom - top);
        canvas.drawLine(left, goalY, right, goalY, goalLine);
        canvas.drawText(String.format("%.1f", max), 4, top, text);
        canvas.drawText(String.format("%.1f", min), 4, bottom, text);
        float lastX = 0, lastY = 0;
        for (int i = 0; i < weights.size(); i++) {
            // A single point is put at the left edge rather than scaled by span.
            float x = weights.size() == 1 ? left : left + (times.get(i).getTime() - first) * (right - left) / span;
            // Example: a goal of 60 and weights of 62 and 65 give min 59 and max 66, so a weight
            // of 62 sits 3/7 of the way up from the bottom.
            float y = bottom - (weights.get(i) - min) / (max - min) * (bottom - top);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, line);
            }
            canvas.drawCircle(x, y, 6, line);
            lastX = x;
            lastY = y;
        }
    }
}
