// Stand-in for MPAndroidChart 2.2.5's com.github.mikephil.charting.charts.LineChart (not served by any
// registry): keeps its data and settings and draws them plainly: each set as straight segments (filled
// below when asked), its circles and values when enabled, the left axis' bottom and top values and the
// x axis with its first and last label. No touch, zoom or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private LineData mData;
    /**
     * The description is stored but never drawn, while the library draws it at the chart's bottom
     * right.
     */
    private String mDescription = "Description";
    private String mNoDataText = "No chart data available.";
    /**
     * Grid background, touch, drag, scale, pinch zoom and scale minima are only stored and nothing
     * here reads them, while the library acts on each.
     */
    private boolean mDrawGridBackground = true;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private float mScaleMinX = 1f, mScaleMinY = 1f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setScaleMinima(float scaleX, float scaleY) {
        mScaleMinX = scaleX;
        mScaleMinY = scaleY;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10 * density);
        if (mData == null || mData.getXVals().isEmpty()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(mNoDataText), getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float left = mAxisLeft.isEnabled() ? 40 * density : 8 * density;
        float top = 8 * density, right = getWidth() - 8 * density, bottom = getHeight() - 20 * density;
        // The axis runs from the data minimum (or the set axis minimum) to the data maximum with
        // no spacing, unlike the library's default ten percent at top and bottom.
        float min = Float.isNaN(mAxisLeft.getAxisMinValue()) ? mData.getYMin() : mAxisLeft.getAxisMinValue();
        float max = Math.max(mData.getYMax(), min + 1);
        int last = Math.max(1, mData.getXVals().size() - 1);
        for (ILineDataSet set : mData.getDataSets()) {
            List<Entry> entries = set.getYVals();
            if (entries.isEmpty()) {
                continue;
            }
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float x = left + (right - left) * e.getXIndex() / last;
                float y = bottom - (bottom - top) * (e.getVal() - min) / (max - min);
                if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(left + (right - left) * entries.get(entries.size() - 1).getXIndex() / last, bottom);
                fill.lineTo(left + (right - left) * entries.get(0).getXIndex() / last, bottom);
                fill.close();
                canvas.save();
                canvas.clipPath(fill);
                Drawable d = set.getFillDrawable();
                if (d != null) {
                    d.setBounds((int) left, (int) top, (int) right, (int) bottom);
                    d.draw(canvas);
                } else {
                    // The fill takes the line colour at alpha 0x55, while the library fills with
                    // the set's own fill colour.
                    canvas.drawColor((set.getColor() & 0x00ffffff) | 0x55000000);
                }
                canvas.restore();
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(set.getLineWidth() * density);
            mPaint.setColor(set.getColor());
            canvas.drawPath(line, mPaint);
            drawPoints(canvas, set, left, top, right, bottom, min, max, last, density);
        }
        drawAxes(canvas, left, top, right, bottom, min, max);
    }

    private void drawPoints(Canvas canvas, ILineDataSet set, float left, float top, float right, float bottom,
                            float min, float max, int last, float density) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : set.getYVals()) {
            float x = left + (right - left) * e.getXIndex() / last;
            float y = bottom - (bottom - top) * (e.getVal() - min) / (max - min);
            if (set.isDrawCirclesEnabled()) {
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, 4 * density, mPaint);
            }
            if (set.isDrawValuesEnabled()) {
                mPaint.setColor(set.getValueTextColor());
                mPaint.setTextSize(set.getValueTextSize() * density);
                mPaint.setTypeface(set.getValueTypeface());
                // Without a formatter a value shows as String.valueOf(float), such as 12.0, and a
                // formatter always gets set index 0 and a null view-port handler.
                canvas.drawText(set.getValueFormatter() == null ? String.valueOf(e.getVal())
                        : set.getValueFormatter().getFormattedValue(e.getVal(), e, 0, null), x, y - 6 * density, mPaint);
            }
        }
        mPaint.setTypeface(null);
        mPaint.setTextSize(10 * density);
    }

    /**
     * Only the left and x axes are drawn, each with two labels; the right axis, grid lines and
     * legend never appear, though the library draws them by default.
     */
    private void drawAxes(Canvas canvas, float left, float top, float right, float bottom, float min, float max) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(1);
        if (mAxisLeft.isEnabled()) {
            mPaint.setColor(mAxisLeft.getTextColor());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.valueOf(min), left - 4, bottom, mPaint);
            canvas.drawText(String.valueOf(max), left - 4, top + mPaint.getTextSize(), mPaint);
            canvas.drawLine(left, top, left, bottom, mPaint);
        }
        if (mXAxis.isEnabled()) {
            mPaint.setColor(mXAxis.getTextColor());
            boolean atTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
            float y = atTop ? top : bottom;
            canvas.drawLine(left, y, right, y, mPaint);
            List<String> labels = mData.getXVals();
            float textY = atTop ? y - 2 : y + mPaint.getTextSize() + 2;
            mPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(labels.get(0), left, textY, mPaint);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(labels.get(labels.size() - 1), right, textY, mPaint);
        }
    }
}
