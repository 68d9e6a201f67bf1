/*
 * Draws a 24-hour heart-rate chart as a custom View. onDraw draws dashed grid lines with y labels
 * every 50 units, hour labels every three hours along the bottom, and then the data. setData
 * replaces the item list, and drawData computes each item's hit rectangle and centre point once,
 * caching them on the item until the y scale or view size changes. The curve drawing and touch
 * handling read those cached values, so drawData must fill them before either uses them. A tap on
 * a point selects it, and the next draw shows a marker and a label with its time and value.
 */
package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class HeartrateChart extends View {
    private final String TAG = HeartrateChart.class.getName();
    /**
     * getLineColor subtracts the user's age from this; an age above it is treated as zero.
     */
    private final int MAX_HEARTREATE = 220;//公式 = 220 – 年龄
    private Paint paint;

    /**
     * drawXLabels splits the plot width into this many hour units and labels 0 to 24 in steps of
     * 3; with 25, the label for 24 equals maxXValue - 1 and is right-aligned.
     */
    private float maxXValue = 25;//最大的x坐标值
    /**
     * Top of the vertical scale. Grid lines are drawn at each multiple of 50 up to it, so 260
     * gives lines at 50, 100, 150, 200 and 250.
     */
    private float maxYValue = 260;//最大值

    /**
     * The constructor replaces this with 10dp. It is both the label text size and the strip kept
     * free at the bottom for the hour labels.
     */
    private float textHeight = 20;//文字的高度
    /**
     * Left margin kept for the y labels; the plot and the data x positions start here.
     */
    private float textWidth = 40;
    private float lineHeight = 2;//线的高度
    private Paint textPaint;

    /**
     * The view mutates these items in place: it sets mRect, point and selected on them.
     */
    private List<DataItem> drawItems = new ArrayList<>();//画画用的数据
    private Paint linePaint;
    private int margin = 5;
    /**
     * Either null or an item of drawItems; setData clears it.
     */
    private DataItem selectedItem;
    private int selectedColor;

    public HeartrateChart(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        selectedColor = getResources().getColor(R.color.red);
        if (selectedColor == 0) {
            selectedColor = getResources().getColor(R.color.red);
        }
        // Must come before initPaint, which reads textHeight once as textPaint's text size.
        textHeight = dpToPx(10);
        initPaint();
    }

    /**
     * dp转px
     */
    private float dpToPx(float dp) {
        // Scales by display density, e.g. 10dp at density 2.0 gives 20px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        return px;
    }


    /**
     * 设置数据
     *
     * @param list
     */
    public void setData(List<DataItem> list) {
        // Cleared because the selected item may not be in the new list.
        selectedItem = null;
        drawItems.clear();
        // Items added here keep any mRect they already carry, so drawData reuses those positions
        // instead of recomputing them.
        drawItems.addAll(list);
        invalidate();
    }

    /**
     * 设置最大值
     *
     * @param value
     */
    public void setMaxYValue(int value) {
        this.maxYValue = value;
        // Forces drawData to recompute positions for the new scale; nothing is invalidated here,
        // so the change appears on the next redraw.
        clearItemRects();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached positions depend on width and height, so they are dropped on resize.
        clearItemRects();
    }

    private void clearItemRects() {
        for (DataItem item : drawItems) {
            item.mRect = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLine(canvas);
        drawXLabels(canvas);
        // Drawn last so points and curves sit above the grid and labels; this call also fills the
        // cached positions.
        drawData(canvas);
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        // The null checks let initPaint run more than once without replacing configured paints.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setTextSize(textHeight);
            textPaint.setStrokeWidth(0);
            textPaint.setColor(getResources().getColor(R.color.tv_color));
            textPaint.setAntiAlias(true);
        }
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(getResources().getColor(R.color.tv_color));
            linePaint.setStrokeWidth(2);
            linePaint.setStyle(Paint.Style.STROKE);
            // Dashes of 8px on and 8px off, starting with phase 1.
            PathEffect effects = new DashPathEffect(new float[]{8, 8, 8, 8}, 1);
            linePaint.setPathEffect(effects);
        }
    }

    /**
     * 画线
     *
     * @param canvas
     */
    private void drawLine(Canvas canvas) {
        Path path = new Path();
        path.moveTo(textWidth, getHeight() - textHeight - lineHeight);
        path.lineTo(getWidth(), getHeight() - textHeight);
        canvas.drawPath(path, linePaint);

        float height = getHeight() - textHeight - lineHeight;
        // Pixels per value unit; e.g. a plot height of 520 with maxYValue 260 gives 2px, so the 50
        // line sits at y = 520 - 100 = 420.
        float lineUnit = height / maxYValue;
        //看这公式是否可以优化
        for (int i = 50; i <= maxYValue; i += 50) {//y轴
            this.drawHorizontalLine(canvas, i, height - i * lineUnit);
        }
    }

    /**
     * 画y轴上的线
     *
     * @param canvas
     * @param value
     * @param dy
     */
    public void drawHorizontalLine(Canvas canvas, int value, float dy) {
        //画线
        Path path = new Path();
        // The line is drawn 1px below dy.
        path.moveTo(textWidth, dy + 1);
        path.lineTo(getWidth(), dy + 1);
        canvas.drawPath(path, linePaint);
        //画文字
        paint.setStrokeWidth(0);
        paint.setTextSize(textHeight);
        paint.setColor(getResources().getColor(R.color.tv_color));
        // The baseline is textHeight below the line, so each label sits just under its grid line
        // at the left edge.
        canvas.drawText(String.valueOf(value), 0, textHeight + dy, textPaint);
    }


    /**
     * 画x方向坐标上的标签
     *
     * @param canvas
     */
    private void drawXLabels(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float x = textHeight;
        float y = height;
        // For example, a width of 540 minus 40 leaves 500px, or 20px per hour, so the 12:00 label
        // starts at textHeight + 240.
        float xunit = ((width - textWidth) / maxXValue);//x轴每个值的单位长度，每一份的长度
        //0，3，6，9，12，15，18，21，24
        for (int i = 0; i < maxXValue; i += 3) {
            String text = String.format("%02d:%02d", i, 0);
            float textX;
            // The last label is placed by its measured width so it ends at the right edge rather
            // than running past it.
            if (i == maxXValue - 1) {
                //最后一个标签靠右对齐
                Rect rect = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), rect);
                textX = width - rect.width();
            } else {
                textX = x + xunit * i;
            }
            canvas.drawText(text, textX, y, textPaint);//改变和把持久文字的指定画在画布上
        }
    }

    /**
     * 画点
     *
     * @param canvas
     */
    private void drawData(Canvas canvas) {
        float width = getWidth() - textWidth;
        float height = getHeight() - textHeight - lineHeight;

        // Spreads 1500 minute units over the plot width; minute of day runs from 0 to 1439. With a
        // width of 500, 12:00 (720 minutes) gives cx = 40 + 240 + 10 = 290.
        float xunit = width / 1500;//x轴每分钟的单位长度
        float yunit = (height) / maxYValue;

        // Gives each point a 40x40 hit box, centred half a radius right of its exact time.
        float radius = 20;//点的半径
        paint.setColor(Color.parseColor("#fe312e"));
        paint.setStrokeWidth(5);
        //计算所有点的最大框，以便在点击的时候有效区域的处理
        for (DataItem item : drawItems) {
            // Positions are computed only for items without a rect; items that already have one
            // are skipped. Rects are cleared when the y scale or the view size changes.
            if (item.mRect != null) {
                continue;
            }
            int min = item.hour * 60 + item.minute;
            float cx = textWidth + min * xunit + radius / 2;
            // For example, value 80 with yunit 2 and plot height 520 gives cy = 360.
            float cy = height - (item.value * yunit);
            item.mRect = new RectF(cx - radius, cy - radius,
                    cx + radius, cy + radius);
            // drawScrollLine reads point, so it is called only after this loop.
            item.point = new PointF(item.mRect.centerX(), item.mRect.centerY());
        }

        drawScrollLine(canvas);

        if (selectedItem != null) {
            // mRect is set here because the loop above has just filled any missing rect for items
            // in drawItems.
            float selectedX = selectedItem.mRect.centerX();
            float selectedY = selectedItem.mRect.centerY();

            //画点
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(2);
            canvas.drawCircle(selectedX, selectedY, radius, paint);

            //画内部
            paint.setColor(Color.WHITE);
            canvas.drawCircle(selectedX, selectedY, radius - 5, paint);

            //画竖线
            paint.setColor(Color.RED);
            paint.setStrokeWidth(5);
            // For 200 and above the label sits straight on top of the circle with no stem.
            if (selectedItem.value >= 200) {//超过200就不这么画了，因为会画到屏幕上去,顾采取数字的方式显示
                float startY = selectedY - radius;
                drawSelectedText(canvas, selectedX, startY);
            } else {
                // Otherwise a 60px stem rises from the top of the circle and the label box sits on
                // its end.
                float startY = selectedY - 60;
                canvas.drawLine(selectedX, selectedY - radius, selectedX, startY, paint);
                drawSelectedText(canvas, selectedX, startY);
            }
        }
    }

    /**
     * 画点击的数据，例如：12:00 80次/分钟
     *
     * @param canvas
     * @param startX
     * @param startY
     */
    private void drawSelectedText(Canvas canvas, float startX, float startY) {

        String text = String.format("%02d:%02d %d%s",
                selectedItem.hour, selectedItem.minute, selectedItem.value, getContext().getString(R.string.heart_rate_unit));
        float strokeWidth = paint.measureText(text);
        float textX = 0;
        // The label is centred on the point for hours 3 to 20, starts at the point before 3:00 and
        // ends at it from 21:00, so labels near either edge stay inside the view.
        if (selectedItem.hour >= 3 && selectedItem.hour < 21) {
            textX = startX - strokeWidth / 2;
        } else if (selectedItem.hour < 3) {
            textX = startX;
        } else {
            textX = startX - strokeWidth;
        }
        int padding = 10;
        // A 50px tall box ending at startY, padded 10px on each side, filled with the red FILL
        // paint set up in drawData.
        canvas.drawRoundRect(new RectF(textX - padding, startY - 50, textX + strokeWidth + padding, startY),
                5, 5, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        // The baseline is 12px above the bottom of the box.
        canvas.drawText(text, textX, startY - 12, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a press changes the selection; every event, including moves and releases, is
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (drawItems.size() <= 0) {
                return true;
            }
            // The first item in list order whose box holds the touch wins, so overlapping boxes
            // resolve to the earlier item.
            for (DataItem item : drawItems) {
                // Items not yet laid out by drawData have no box and cannot be hit.
                if (item.mRect == null) {
                    continue;
                }
                if (item.mRect.contains((float) event.getX(), (float) event.getY())) {
                    if (selectedItem != null) {
                        selectedItem.selected = false;
                    }
                    selectedItem = item;
                    selectedItem.selected = true;
                    invalidate();
                    return true;
                }
            }
            //没有点中任何点，取消选中
            if (selectedItem != null) {
                selectedItem.selected = false;
                selectedItem = null;
                invalidate();
                return true;
            }
        }
        //把事件拦截，不让其继续传递了，也就是放入后焦点就被HeartrateChart占领了，直到触摸事件结束
        return true;
    }

    /**
     * 画折现
     *
     * @param canvas
     */
    private void drawScrollLine(Canvas canvas) {
        if (drawItems == null || drawItems.size() == 0) {
            //do nothing
        } else if (drawItems.size() == 1) {
            // A single item is shown as a filled dot of radius 10 in the colour set at the start
            // of drawData.
            paint.setStyle(Paint.Style.FILL);
            DataItem item = drawItems.get(0);
            canvas.drawCircle(item.point.x, item.point.y, 10, paint);
        } else {
            paint.setColor(Color.parseColor("#fd302b"));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAntiAlias(true);
            // Segments join only neighbours in list order, so the list order decides which points
            // are connected.
            for (int i = 0; i < drawItems.size() - 1; ++i) {//不包括角点
                DataItem startp = drawItems.get(i);
                DataItem endp = drawItems.get(i + 1);
                //判定时间间隔小于1小时
                int timeInterval = (endp.hour * 60 + endp.minute) - (startp.hour * 60 + startp.minute);
                // Only gaps under an hour are bridged; 10:30 to 11:15 (45 minutes) is drawn, while
                // 10:00 to 11:00 (60) leaves a break.
                if (Math.abs(timeInterval) < 60) {
                    // Both control points share the horizontal midpoint but keep the start and end
                    // heights, giving an S curve that leaves and reaches each point horizontally.
                    float wt = (startp.point.x + endp.point.x) / 2;
                    PointF p3 = new PointF();
                    PointF p4 = new PointF();
                    p3.y = startp.point.y;
                    p3.x = wt;
                    p4.y = endp.point.y;
                    p4.x = wt;
                    Path path = new Path();
                    path.moveTo(startp.point.x, startp.point.y);
                    path.cubicTo(p3.x, p3.y, p4.x, p4.y, endp.point.x, endp.point.y);
                    canvas.drawPath(path, paint);
                }
            }
        }
    }

    private int getLineColor(int heartRate) {
        // The age is the current year minus the birth year, both read as strings via TimeUtils and
        // parsed with ContextUtil.toInt.
        String birthday = UserBean.getInstance().birthday;
        String sTime = TimeUtils.yyyy_MM_dd2yyyy(birthday);
        String cTime = TimeUtils.getCurYear();
        int age = ContextUtil.toInt(cTime) - ContextUtil.toInt(sTime);
        if (age > MAX_HEARTREATE) {
            age = 0;
        }
        int color = getResources().getColor(R.color.warm_up);
        // For example, age 30 gives a maximum of 190, so 120 (about 63%) falls in the 60–70% band
        // and returns the fat_burning colour.
        int maxHeartRate = MAX_HEARTREATE - age;
        // Rates of 30 or below, and rates under half the maximum, keep the warm_up colour.
        if (heartRate > 30) {
            if (heartRate >= maxHeartRate * 0.5 && heartRate < maxHeartRate * 0.6) {
                color = getResources().getColor(R.color.warm_up);
            } else if (heartRate >= maxHeartRate * 0.6 && heartRate < maxHeartRate * 0.7) {
                color = getResources().getColor(R.color.fat_burning);
            } else if (heartRate >= maxHeartRate * 0.7 && heartRate < maxHeartRate * 0.8) {
                color = getResources().getColor(R.color.cardiopulmonary_enhancement);
            } else if (heartRate >= maxHeartRate * 0.8 && heartRate < maxHeartRate * 0.9) {
                color = getResources().getColor(R.color.muscle_strength_enhancement);
            } else if (heartRate >= maxHeartRate * 0.9) {
                color = getResources().getColor(R.color.anaerobic_warning);
            }
        }

        return color;
    }

    /**
     * 画坐标点用的类
     */
    public static class DataItem {
        //用于点击事件的处理
        public RectF mRect;
        /**
         * Centre of mRect, cached for drawing the curve.
         */
        public PointF point;
        public boolean selected;
        /**
         * hour and minute set the x position; value sets the y position and appears in the label.
         */
        public int hour;
        public int minute;
        public int second;
        public int value;

        @Override
        public boolean equals(Object o) {
            // Equality uses only hour and minute, so two readings in the same minute are equal
            // whatever their second or value.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DataItem item = (DataItem) o;
            if (hour != item.hour) return false;
            return minute == item.minute;

        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal items hash alike.
            int result = hour;
            result = 31 * result + minute;
            return result;
        }
    }

}
