/*
 * Home card with three tiles: sleep, latest heart rate, and an activity log drawn by a LogView.
 * setSleepData, setHeartrateData and setDoningLog each fill one tile on their own. Only the sleep
 * bean is kept, in mSleep, so it can be passed to SleepDetailActivity. Taps on the sleep and
 * heart-rate tiles first ask MainActivity whether a device is bound, and show its bind dialog
 * instead when none is. If the context is not a MainActivity, the cast throws, the exception is
 * logged and the detail screen opens anyway. The activity-log tile opens DoingsLogActivity with no
 * checks.
 */
package com.lanvofen.android.ferace.view.home;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.DoingsLogActivity;
import com.lanvofen.android.ferace.activity.HearRateDetailActivity;
import com.lanvofen.android.ferace.activity.MainActivity;
import com.lanvofen.android.ferace.activity.SleepDetailActivity;
import com.lanvofen.android.ferace.entity.HomeSportsBean;
import com.lanvofen.android.ferace.entity.LogActivityBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.view.LogView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SleepHeartView extends LinearLayout {
    private TextView tvHeartrate;
    private TextView tvHeartrateTime;
    private TextView tvSleepHour;
    private TextView tvSleepMin;
    private TextView tvSleepTime;
    private View llHeartRateData;
    private View llSleepData;
    private View tvEmptyHeart;
    private View tvEmptySleep;
    private LogView mLogview;

    /**
     * Set only by a non-null setSleepData call. Null input leaves the earlier value in place, and
     * the sleep tap sends whatever is stored as the "sleep_bean" extra.
     */
    private HomeSportsBean.Sleep mSleep;


    public SleepHeartView(Context context) {
        this(context, null);
    }

    public SleepHeartView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SleepHeartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with attachToRoot true puts the layout's children directly under this view.
        // That lets the findViewById calls on this view below find the tile containers.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_bracelet_data_view,this,true);
        tvHeartrate = (TextView) view.findViewById(R.id.heartrate_tv);
        tvHeartrateTime = (TextView) view.findViewById(R.id.heartrate_time_tv);
        tvSleepHour = (TextView) view.findViewById(R.id.sleep_hour_tv);
        tvSleepMin = (TextView) view.findViewById(R.id.sleep_min_tv);
        tvSleepTime = (TextView) view.findViewById(R.id.sleep_time_tv);
        llHeartRateData = view.findViewById(R.id.heartrate_data_ll);
        llSleepData = view.findViewById(R.id.sleep_data_ll);
        tvEmptyHeart = view.findViewById(R.id.empty_heart_tv);
        tvEmptySleep = view.findViewById(R.id.empty_sleep_tv);
        mLogview = (LogView) view.findViewById(R.id.logview);
        findViewById(R.id.sleep_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextUtil.isFastClick())
                    return;
                // The try only covers the bind check. A failed cast is caught and logged, and
                // control falls through to startActivity.
                try {
                    MainActivity activity = (MainActivity) getContext();
                    if (!activity.isBindDevice()) {
                        activity.showBindDialog();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getContext().startActivity(new Intent(getContext(), SleepDetailActivity.class).putExtra("sleep_bean",mSleep));
            }
        });
        findViewById(R.id.heartrate_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextUtil.isFastClick())
                    return;
                try {
                    MainActivity activity = (MainActivity) getContext();
                    if (!activity.isBindDevice()) {
                        activity.showBindDialog();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getContext().startActivity(new Intent(getContext(),HearRateDetailActivity.class));

            }
        });
        findViewById(R.id.actvity_log_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              getContext().startActivity(new Intent(getContext(),DoingsLogActivity.class));
            }
        });
    }

    public void setSleepData(HomeSportsBean.Sleep sleepData) {
        if (sleepData == null) {
            tvSleepHour.setText(R.string.empty_data);
            tvSleepMin.setText(R.string.empty_data);
            tvSleepTime.setText(R.string.empty_data);
            // INVISIBLE rather than GONE keeps the tile's layout space while the empty text is
            // shown.
            llSleepData.setVisibility(INVISIBLE);
            tvEmptySleep.setVisibility(VISIBLE);
            tvSleepTime.setVisibility(INVISIBLE);
        } else {
            mSleep = sleepData;
            llSleepData.setVisibility(VISIBLE);
            tvEmptySleep.setVisibility(GONE);
            tvSleepTime.setVisibility(VISIBLE);
            // The summed value is split by 3600 and 60 into two zero-padded fields. For example,
            // 7500 gives "02" and "05".
            int time = sleepData.deepSleepMinit + sleepData.lightSleepMinit;
            tvSleepHour.setText(String.format("%02d",time / 3600));
            tvSleepMin.setText(String.format("%02d",time % 3600/60));
            if (!TextUtils.isEmpty(sleepData.endTime)) {
                // endTime must match yyyy-MM-dd HH:mm:ss. One day is subtracted before the
                // year-month-day text is built. If parsing fails, the stack trace is logged and
                // tvSleepTime keeps its previous text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = sdf.parse(sleepData.endTime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.DATE,-1);
                    tvSleepTime.setText(String.format("%d-%02d-%02d",
                            calendar.get(Calendar.YEAR),//年
                            calendar.get(Calendar.MONTH)+1,//月
                            calendar.get(Calendar.DATE),//日
                            calendar.get(Calendar.HOUR_OF_DAY)
                    ));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                // Without an endTime, starTime is shown unformatted.
                tvSleepTime.setText(sleepData.starTime);
            }
        }
    }

    /**
     * A null argument puts placeholders in both texts and shows the empty view. The heart-rate
     * value itself is shown as the raw string.
     */
    public void setHeartrateData(HomeSportsBean.HeartRate heartrateData) {
        if (heartrateData == null) {
            tvHeartrate.setText(R.string.empty_data);
            tvHeartrateTime.setText(R.string.empty_data);
            llHeartRateData.setVisibility(INVISIBLE);
            tvEmptyHeart.setVisibility(VISIBLE);
            tvHeartrateTime.setVisibility(INVISIBLE);
        } else {
            llHeartRateData.setVisibility(VISIBLE);
            tvHeartrateTime.setVisibility(VISIBLE);
            tvEmptyHeart.setVisibility(GONE);
            tvHeartrate.setText(heartrateData.heartRate);
            // Only a 14-character time is reformatted: characters 4–5 and 6–7 become "a/b", and
            // 8–9 and 10–11 become "c:d". The first four and last two characters are dropped. Any
            // other length is shown as-is.
            if (!TextUtils.isEmpty(heartrateData.time) && heartrateData.time.length() == 14)
                tvHeartrateTime.setText(String.format("%s/%s %s:%s", heartrateData.time.substring(4, 6), heartrateData.time.substring(6, 8), heartrateData.time.substring(8, 10), heartrateData.time.substring(10, 12)));
            else
                tvHeartrateTime.setText(heartrateData.time);
        }
    }

    /**
     * Stand number drives progress one, sport time drives progress two and calories drive progress
     * three. Each ratio sets a maximum and each turrentTotal sets a current value. Each metric has
     * its own try, so an unparsable number or a null bean section only skips that metric.
     */
    public void setDoningLog(LogActivityBean bean){
        // The LogView may be absent from the inflated layout, in which case the whole update is
        // skipped.
        if (mLogview != null){
            try {
                if (!TextUtils.isEmpty(bean.mCalories.ratio))
                    mLogview.setMaxProgressThree(Float.valueOf(bean.mCalories.ratio));
                if (!TextUtils.isEmpty(bean.mCalories.turrentTotal))
                    mLogview.setProgressThree(Float.valueOf(bean.mCalories.turrentTotal));
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                if (!TextUtils.isEmpty(bean.mSportTime.ratio))
                    mLogview.setMaxProgressTwo(Float.valueOf(bean.mSportTime.ratio));
                if (!TextUtils.isEmpty(bean.mSportTime.turrentTotal))
                    mLogview.setProgressTwo(Float.valueOf(bean.mSportTime.turrentTotal));
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                if (!TextUtils.isEmpty(bean.mStandNumber.ratio))
                    mLogview.setMaxProgressOne(Float.valueOf(bean.mStandNumber.ratio));
                if (!TextUtils.isEmpty(bean.mStandNumber.turrentTotal))
                    mLogview.setProgressOne(Float.valueOf(bean.mStandNumber.turrentTotal));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
