/*
 * Step-count card whose layout is chosen once from the StepView style attribute: CIRCLE uses
 * layout_step_view and any other value uses layout_step_view2. updateStepUI writes step count,
 * target, distance, calories and last-sync text from a StepVo. It also drives a progress widget
 * that may be a ProgressBar or a DashboardView. Tapping the card opens StepDetailActivity after a
 * bind check through MainActivity. Tapping the sync time or sync icon runs the bind check too,
 * then calls the registered OnRefreshListener.
 */
package com.lanvofen.android.ferace.view.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.MainActivity;
import com.lanvofen.android.ferace.activity.StepDetailActivity;
import com.lanvofen.android.ferace.entity.HomeSportsBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.view.DashboardView;

public class StepView extends LinearLayout implements View.OnClickListener {

    /**
     * Typed as a plain View because the two layouts can hold different widget classes. setProgress
     * dispatches on the actual type.
     */
    private View progressBar;
    private TextView tvStep;
    private TextView tvTarget;
    private TextView tvCalorie;
    private TextView tvMileage;
    private TextView tvSyncTime;
    /**
     * These are compared with the integer read from the StepView style attribute. Any value other
     * than CIRCLE selects the second layout.
     */
    private final int CIRCLE = 0,HORIZONTAL = 1;
    private int style = CIRCLE;

    private OnRefreshListener refreshListener;

    public void setOnRefreshListener(OnRefreshListener listener){
        this.refreshListener = listener;
    }

    public StepView(Context context,  @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray aa = context.obtainStyledAttributes(attrs,R.styleable.StepView);
        // Reads index 0 of R.styleable.StepView and defaults to CIRCLE when the attribute is
        // absent. This must run before initViews, because the layout choice depends on style.
        style = aa.getInt(0,CIRCLE);
        aa.recycle();
        initViews(context);
    }

    public StepView(Context context) {
        this(context, null);
    }


    private void initViews(Context context) {
        View view = inflate(context,style == CIRCLE ? R.layout.layout_step_view : R.layout.layout_step_view2, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = view.findViewById(R.id.progress);
        tvStep = (TextView) view.findViewById(R.id.step_tv);
        tvTarget = (TextView) view.findViewById(R.id.target_tv);
        tvCalorie = (TextView) view.findViewById(R.id.calorie_tv);
        tvMileage = (TextView) view.findViewById(R.id.mileage_tv);
        tvSyncTime = (TextView) view.findViewById(R.id.sync_time_tv);
        // The sync text and sync icon share this view's onClick, which handles both ids in one
        // case.
        tvSyncTime.setOnClickListener(this);
        view.findViewById(R.id.sync_img_iv).setOnClickListener(this);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ContextUtil.isFastClick()){
                    try {
                        MainActivity activity = (MainActivity) getContext();
                        if (!activity.isBindDevice()){
                            activity.showBindDialog();
                            return;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    intent.setClass(getContext(), StepDetailActivity.class);
                    getContext().startActivity(intent);

                }
            }
        });
    }

    /**
     * 更新步数界面
     * @param mStepBean
     */
    @SuppressLint("StringFormatMatches")
    public void updateStepUI(HomeSportsBean.StepVo mStepBean) {
        String empty = getResources().getString(R.string.empty_data);
        if (mStepBean == null) {
            tvStep.setText(empty);
            setProgress(0);
            tvMileage.setText(getResources().getString(R.string.step_mileage_km_v, empty));
            tvTarget.setText(empty);
            tvCalorie.setText(getResources().getString(R.string.step_calorie_v, empty));
            tvSyncTime.setText(getResources().getString(R.string.step_last_sync_time,empty,getResources().getString(R.string.last_sync)));
        } else {
            double step = ContextUtil.toDouble(mStepBean.stepNum);
            double target = ContextUtil.toDouble(mStepBean.target);
            // Progress rules: step at or below 0 gives 0, and step at or above target gives 100.
            // That second rule also covers a zero target with positive steps, so the division
            // below always has a target larger than step. For example, 4500 of 10000 gives 45, and
            // the int cast truncates fractions.
            if (step <= 0) {
                setProgress(0);
            } else if (step >= target) {
                setProgress(100);
            } else {
                int progress = (int) (step / target * 100);
                setProgress(progress);
            }
            tvStep.setText(TextUtils.isEmpty(mStepBean.stepNum) ? empty :mStepBean.stepNum);
            if (!TextUtils.isEmpty(mStepBean.stepDistance)){
                double distance = ContextUtil.toDouble(mStepBean.stepDistance);
                // The raw distance is divided by one million before formatting. For example,
                // 3,500,000 becomes 3.5 and is passed to getXiaoshu2String.
                distance = distance / 1000 / 1000;
                tvMileage.setText(getResources().getString(R.string.step_mileage_km_v, ContextUtil.getXiaoshu2String(distance)));
            }else {
                tvMileage.setText(getResources().getString(R.string.step_mileage_km_v, empty));
            }
            tvTarget.setText(TextUtils.isEmpty(mStepBean.target) ? empty :mStepBean.target);
            // Calories are truncated to int. Below 1000 the value is shown with
            // step_calorie_v_cal; otherwise it is shown in thousands with step_calorie_v, so 2500
            // shows 2.
            int calorie = (int) ContextUtil.toDouble(mStepBean.calorie);
            if (TextUtils.isEmpty(mStepBean.calorie)){
                tvCalorie.setText(getResources().getString(R.string.step_calorie_v, empty));
            } else {
                if (calorie < 1000)
                    tvCalorie.setText(getResources().getString(R.string.step_calorie_v_cal, String.valueOf(calorie)));
                else tvCalorie.setText(getResources().getString(R.string.step_calorie_v, (calorie / 1000) + ""));
            }
            tvSyncTime.setText(getResources().getString(R.string.step_last_sync_time,TextUtils.isEmpty(mStepBean.createTime) ? empty : mStepBean.createTime,getResources().getString(R.string.last_sync)));
        }
    }

    /**
     * A widget that is neither a ProgressBar nor a DashboardView is left unchanged.
     */
    private void setProgress(int progress) {
        if (progressBar instanceof ProgressBar)
            ((ProgressBar) progressBar).setProgress(progress);
        else if (progressBar instanceof DashboardView)
            ((DashboardView) progressBar).setProgress(progress);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync_time_tv:
            case R.id.sync_img_iv:
                // A refresh is requested only when a device is bound. Otherwise MainActivity shows
                // its bind dialog. The listener is optional and is skipped when unset.
                if (!ContextUtil.isFastClick()){
                    MainActivity mainActivity = (MainActivity) getContext();
                    if (!mainActivity.isBindDevice()) {
                        mainActivity.showBindDialog();
                        return;
                    }
                    if (refreshListener != null)
                        refreshListener.onRefresh();
                }
                break;
        }
    }

    /**
     * Callback set through setOnRefreshListener. It is called from the sync tap after the bind
     * check passes.
     */
    public interface OnRefreshListener{
        void onRefresh();
    }
}
