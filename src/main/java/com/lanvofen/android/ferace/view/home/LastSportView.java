/*
 * Home card that shows the latest sport record from a HomeSpecialBean. It lists sport type,
 * distance, duration, calories and pace, or an empty-text view when no usable record is given.
 * setSportData keeps the accepted bean in a field. A tap on the card hands that bean and its type
 * to SpecialDetailHolder and then starts SpecialDetailActivity; when no bean is held, the tap does
 * nothing.
 */
package com.lanvofen.android.ferace.view.home;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.SpecialDetailActivity;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.SpecialDetailHolder;

public class LastSportView extends LinearLayout {
    private TextView tvType;
    private TextView tvMileage;
    private TextView tvTime;
    private TextView tvCalorie;
    private TextView tvSpeed;
    private View contentView;
    private TextView tvEmpty;
    /**
     * Holds the last record accepted by setSportData, or null after invalid input. The click
     * handler reads it to decide whether to open the detail screen.
     */
    private HomeSpecialBean bean;

    public LastSportView(Context context) {
        this(context, null);
    }

    public LastSportView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = inflate(context, R.layout.layout_last_sport_view, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        tvType = (TextView) view.findViewById(R.id.type_tv);
        tvMileage = (TextView) view.findViewById(R.id.mileage_tv);
        tvTime = (TextView) view.findViewById(R.id.time_tv);
        tvCalorie = (TextView) view.findViewById(R.id.calorie_tv);
        tvSpeed = (TextView) view.findViewById(R.id.speed_tv);
        tvEmpty = (TextView) view.findViewById(R.id.empty_tv);
        contentView = view.findViewById(R.id.last_sport_ll);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ContextUtil.isFastClick()) {
                    if (bean != null) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), SpecialDetailActivity.class);
                        // The record reaches the detail screen through the SpecialDetailHolder
                        // singleton rather than intent extras, so it has to be stored before
                        // startActivity is called.
                        SpecialDetailHolder.getInstance().setData(bean.info.type, true, bean);
                        getContext().startActivity(intent);
                    }
                }
            }
        });
    }

    public void setSportData(HomeSpecialBean data) {
        // A record counts only when info exists and its type is positive. Rejected input clears
        // bean so a tap cannot open an older record. INVISIBLE keeps the content's space in the
        // layout.
        if (data == null || data.info == null || data.info.type <= 0) {
            contentView.setVisibility(INVISIBLE);
            tvEmpty.setVisibility(VISIBLE);
            bean = null;
        } else {
            this.bean = data;
            contentView.setVisibility(VISIBLE);
            tvEmpty.setVisibility(GONE);
            int type = data.info.type;
            // The label is the sport name followed by the km string in parentheses. For example,
            // type 2 gives the run string with "(km)"-style text from R.string.km.
            tvType.setText(String.format("%s(%s)", getSportsType(type),getContext().getString(R.string.km)));
            tvMileage.setText(data.info.distanceFormat);
            tvTime.setText(data.info.sportMinitFormat);
            int calorie = 0;
            // calorie must be an integer string when it is present. An empty value counts as 0,
            // which takes the below-1000 branch and prints the raw empty string.
            if (!TextUtils.isEmpty(data.info.calorie))
                calorie = Integer.valueOf(data.info.calorie);
            // Worked examples: "2500" becomes 2 and is shown with step_calorie_v; "800" is shown
            // as-is with step_calorie_v_cal.
            tvCalorie.setText(calorie >= 1000 ? getResources().getString(R.string.step_calorie_v, String.valueOf(calorie / 1000)) : getResources().getString(R.string.step_calorie_v_cal, String.valueOf(data.info.calorie)));
            tvSpeed.setText(data.info.averagePaceFormat);
        }
    }

    /**
     * Maps type codes 1, 2, 3, 4, 5, 7 and 8 to sport names. Any other code, including 6, gives
     * "--".
     */
    private String getSportsType(int type) {
        if (type == 4) return getContext().getString(R.string.cycling);
        else if (type == 1) return getContext().getString(R.string.hiking);
        else if (type == 5) return getContext().getString(R.string.indoor_cycling);
        else if (type == 3) return getContext().getString(R.string.indoor_run);
        else if (type == 2) return getContext().getString(R.string.run);
        else if (type == 8) return getContext().getString(R.string.swim);
        else if (type == 7) return getContext().getString(R.string.climbing);
        return "--";
    }

}
