/*
 * Shows a bound device's step history for the last 30 days as a horizontal bar chart, with a
 * summary of the selected day and an editable daily step target. onCreate fills the list with 30
 * zero-step days, then initData sends two requests: one loads the target, the other fills matching
 * days by month-day and finds the largest count. updateTargetLine turns that count and the target
 * into the chart scale (curMaxTarget), which the adapter uses to size each bar. A sync request
 * schedules up to three delayed reloads through mSyncSportDataHandler, and the target dialog sends
 * the new value to the server and broadcasts it.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.StepBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ActivityCollector;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.ShareUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.WheelView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.lanvofen.android.ferace.utils.Constant;

public class StepDetailActivity extends BaseActivity {
    private TextView tvTarget;
    private TextView tvStepNum;
    private TextView tvStepDistance;
    private TextView tvStepCalorie;
    private TextView tvSyncTime;//同步时间，最后同步时间
    private TextView tvLastSyncTime;//上次数据更新时间
    private TextView tvXValue1;
    private TextView tvXValue2;
    private TextView tvXValue3;
    private TextView tvXValue4;
    private TextView tvXValue5;

    /**
     * Gridlines beside the five axis labels; updateTargetLine hides the one whose label equals the
     * target in thousands.
     */
    private View line1;
    private View line2;
    private View line3;
    private View line4;
    private View line5;

    /**
     * Current daily goal; 10000 is both the default and the fallback when a non-positive target is
     * given.
     */
    private int mTarget = 10000;
    /**
     * Largest daily step count parsed from the detail list; it only grows and is never reset on
     * reload.
     */
    private int maxStepNum;
    private int maxTarget = 80000;
    /**
     * Chart scale in steps: the larger of maxStepNum and mTarget, rounded up to a multiple of 5000
     * when its thousands are not already a multiple of 5.
     */
    private int curMaxTarget = maxTarget;
    private RecyclerView mRecyclerView;
    private StepDetailAdapter mAdapter;
    /**
     * Thirty days ordered oldest first, so the last index is today.
     */
    private ArrayList<StepBean> mStepList = new ArrayList<>();
    /**
     * Target choices as strings, so setStep can find the current target with indexOf on its
     * decimal text.
     */
    private ArrayList<String> mTargetList = new ArrayList<>();
    private TextView tvTargetWeight;
    /**
     * Summary returned by queryStep; it supplies the target, the tid sent with target updates, and
     * the data for the share image.
     */
    public StepBean mStepBean;
    private static final int AUTO_F5 = 10;
    /**
     * Number of automatic reloads already run since the last successful sync request.
     */
    private int mCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_detail);
        initTitleBar(R.string.step_detail);
        ImageView button = (ImageView) findViewById(R.id.menu_iv);
        ImageView menu2 = (ImageView) findViewById(R.id.menu2_iv);
        button.setImageResource(R.mipmap.btn_share_bg);
        menu2.setImageResource(R.mipmap.ic_btn_statistics);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing goes ahead only when the storage-write permission check passes.
                if (ContextUtil.check_WRITE_EXTERNAL_STORAGE(mContext, Constant.REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSIONS)) {
                    String path = ShareUtils.createShareStepSleep(ActivityCollector.getActivity(),
                            6, mStepBean, null);
                    ShareUtils.shareExercise(ActivityCollector.getActivity(), path);
                }
            }
        });

        menu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpStatistics();
            }
        });
        button.setVisibility(View.VISIBLE);
        // The second menu icon is hidden, so statistics are reached through btn_statistics.
        menu2.setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_statistics).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                jumpStatistics();
            }
        });
        tvXValue1 = (TextView) findViewById(R.id.x_value1_tv);
        tvXValue2 = (TextView) findViewById(R.id.x_value2_tv);
        tvXValue3 = (TextView) findViewById(R.id.x_value3_tv);
        tvXValue4 = (TextView) findViewById(R.id.x_value4_tv);
        tvXValue5 = (TextView) findViewById(R.id.x_value5_tv);

        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        line3 = findViewById(R.id.line3);
        line4 = findViewById(R.id.line4);
        line5 = findViewById(R.id.line5);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        tvTarget = (TextView) findViewById(R.id.target_tv);
        tvStepNum = (TextView) findViewById(R.id.step_num_tv);
        tvStepDistance = (TextView) findViewById(R.id.step_distance_tv);
        tvStepCalorie = (TextView) findViewById(R.id.step_calorie_tv);
        tvTargetWeight = (TextView) findViewById(R.id.target_weight);
        tvSyncTime = (TextView) findViewById(R.id.sync_time_tv);
        tvLastSyncTime = (TextView) findViewById(R.id.last_sync_time_tv);
        findViewById(R.id.target_update_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ContextUtil.isFastClick()) {
                    setStep();
                }
            }
        });

        findViewById(R.id.refresh_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncSportData();
            }
        });

        String[] targetArray = getResources().getStringArray(R.array.step_target_array);//步数目标
        mTargetList.addAll(Arrays.asList(targetArray));
        // The last entry of the target array is taken as the largest target.
        maxTarget = ContextUtil.toInt(mTargetList.get(mTargetList.size() - 1));
        // Must run before setStepTarget, because setStepTarget calls notifyDataSetChanged on
        // mAdapter, which is created here.
        initListView();
        setStepTarget(mTarget);
        // The dialog is closed by initData: in the detail request's callbacks, or at once when no
        // device is bound.
        DialogUtil.showProgress(this, R.string.loading);
        initData();
    }

    /**
     * Opens the step statistics page in WebViewActivity, and does nothing when no device is bound.
     * The page path depends on whether the UI language is Chinese, and the device serial and
     * current time in milliseconds are added as query parameters.
     */
    private void jumpStatistics() {
        if (UserBean.getInstance().deviceBean != null) {
            StringBuilder url = new StringBuilder();
            url.append("http://sportwatch.example/watch4g");
            if (ContextUtil.isZh(this)) {
                url.append("/app/yidongsport/sportStep.html?sn=");
            } else {
                url.append("/en/app/yidongsport/sportStep.html?sn=");
            }
            url.append(UserBean.getInstance().deviceBean.sn)
                    .append("&time=").append(System.currentTimeMillis());
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.step_statistics));
            intent.putExtra("url", url.toString());
            startActivity(intent);
        }
    }

    /**
     * Fills the summary views from one day's strings. Distance is divided by 1000 twice (2500000
     * becomes 2.5) before formatting. Calories use integer division by 1000, so 153400 becomes
     * 153.
     */
    private void setDetail(StepBean bean) {
        if (bean != null) {
            tvStepNum.setText(bean.stepNum);
            String distance = ContextUtil.getXiaoshu2String(ContextUtil.toFloat(bean.stepDistance) / 1000f / 1000f);
            tvStepDistance.setText(distance);
            int calorie = ContextUtil.toInt(bean.calorie) / 1000;
            tvStepCalorie.setText(String.valueOf(calorie));
        }
    }

    /**
     * Stores and shows the target, then rescales the chart and rebinds every bar so that bar
     * weights follow the new scale.
     */
    private void setStepTarget(int target) {
        if (target <= 0) {
            mTarget = 10000;
        } else {
            mTarget = target;
        }
        tvTarget.setText(String.valueOf(mTarget));
        updateTargetLine();
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Sets the chart scale and the five axis labels. Example: maxStepNum 12345 and target 10000
     * give curMaxTarget 12345 and k = 12; k is rounded up to 15, so curMaxTarget becomes 15000.
     * The labels are 3k, 6k, 9k, 12k and 15k, no label equals 10, and all gridlines stay visible.
     */
    private void updateTargetLine() {
        if (maxStepNum < mTarget) {
            curMaxTarget = mTarget;
        } else {
            curMaxTarget = maxStepNum;
        }
        int k = curMaxTarget / 1000;
        // When k is already a multiple of 5, curMaxTarget is left unrounded, keeping any remainder
        // below 1000 (10500 stays 10500 and the labels end at 10k).
        if (k % 5 > 0) {
            k = k + (5 - k % 5);
            curMaxTarget = k * 1000;
        }
        int label = k / 5;
        tvXValue1.setText(String.format("%dk", label));
        // The gridline is hidden when its label matches the target in thousands. With target 10000
        // and k = 10, the fifth label is 10k, so line5 is hidden.
        if (label == mTarget / 1000) {
            line1.setVisibility(View.INVISIBLE);
        } else {
            line1.setVisibility(View.VISIBLE);
        }
        label = k / 5 * 2;
        tvXValue2.setText(String.format("%dk", label));
        if (label == mTarget / 1000) {
            line2.setVisibility(View.INVISIBLE);
        } else {
            line2.setVisibility(View.VISIBLE);
        }
        label = k / 5 * 3;
        tvXValue3.setText(String.format("%dk", label));
        if (label == mTarget / 1000) {
            line3.setVisibility(View.INVISIBLE);
        } else {
            line3.setVisibility(View.VISIBLE);
        }
        label = k / 5 * 4;
        tvXValue4.setText(String.format("%dk", label));
        if (label == mTarget / 1000) {
            line4.setVisibility(View.INVISIBLE);
        } else {
            line4.setVisibility(View.VISIBLE);
        }
        label = k / 5 * 5;
        tvXValue5.setText(String.format("%dk", label));
        if (label == mTarget / 1000) {
            line5.setVisibility(View.INVISIBLE);
        } else {
            line5.setVisibility(View.VISIBLE);
        }

        // The target marker's layout weight is its share of the scale: 10000 / 15000 gives about
        // 0.667.
        float weight = (mTarget) / (float) (curMaxTarget);
        tvTargetWeight.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight));
    }

    private void initListView() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(manager);
        // Each pass takes a fresh calendar at today minus i days and inserts it at the front. The
        // result runs from 29 days ago at index 0 to today at index 29.
        for (int i = 0; i < 30; i++) {
            Calendar calendar = Calendar.getInstance();
            StepBean bean = new StepBean();
            calendar.add(Calendar.DATE, (0 - i));
            bean.dayOfMonth = TimeUtils.getMMdd(calendar.getTime());
            bean.stepNum = String.valueOf(0);
            bean.stepDistance = String.valueOf(0);
            bean.calorie = String.valueOf(0);
            mStepList.add(0, bean);
        }
        mAdapter = new StepDetailAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Today is selected and scrolled into view before any server data arrives.
        int index = mStepList.size() - 1;
        mRecyclerView.scrollToPosition(index);
        StepBean bean = mStepList.get(index);
        bean.checked = true;
        setDetail(bean);
    }

    private void initData() {
        if (UserBean.getInstance().deviceBean != null) {
            // The target request has no progress handling of its own; a non-zero retCode or a null
            // parse result leaves the current target unchanged.
            NetWorkManager.getInstance().queryStep(UserBean.getInstance().deviceBean.sn, null, new RequestCallback() {

                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            int retCode = jo.optInt("retCode", -1);
                            if (retCode == 0) {
                                mStepBean = new Gson().fromJson(jo.optString("data"), StepBean.class);
                                if (mStepBean != null) {
                                    mTarget = ContextUtil.toInt(mStepBean.target, 10000);
                                    setStepTarget(mTarget);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError error) {

                }
            });

            HashMap<String, String> params = new HashMap<>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            // Asks for the same 30-day window that initListView built.
            params.put("nearDay", "30");
            NetWorkManager.getInstance().qryStepDetList(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    DialogUtil.closeProgress();
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            int retCode = jo.optInt("retCode", -1);
                            if (retCode == 0) {
                                JSONArray array = jo.optJSONArray("data");
                                String createTime = "";
                                if (array != null && array.length() > 0) {
                                    // Each record is matched to a list entry by month-day text;
                                    // records for days outside the list change nothing. createTime
                                    // ends up holding the last record's value, which is shown as
                                    // the last sync time.
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        createTime = obj.getString("createTime");
                                        String dayOfMonth = TimeUtils.dateTimeToMonthDay(createTime);
                                        String stepNum = obj.optString("stepNum");
                                        String calorie = obj.optString("calorie");
                                        String stepDistance = obj.optString("stepDistance");
                                        for (StepBean bean : mStepList) {
                                            if (bean.dayOfMonth.equals(dayOfMonth)) {
                                                bean.stepNum = stepNum;
                                                bean.calorie = calorie;
                                                bean.stepDistance = stepDistance;
                                                bean.createTime = createTime;
                                            }
                                        }
                                        // A stepNum that does not parse as an integer is skipped
                                        // for the maximum, but it has already been copied into the
                                        // matching bean.
                                        try {
                                            int s = Integer.parseInt(stepNum);
                                            if (maxStepNum < s) {
                                                maxStepNum = s;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    // The scale is rebuilt only when at least one record arrived,
                                    // so an empty list keeps the previous scale.
                                    updateTargetLine();
                                }
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                    // Selection is reset to today after each load, replacing any
                                    // day the user had tapped.
                                    int index = mStepList.size() - 1;
                                    mRecyclerView.scrollToPosition(index);
                                    StepBean bean = mStepList.get(index);
                                    for (StepBean s : mStepList) {
                                        s.checked = false;
                                    }
                                    bean.checked = true;
                                    tvLastSyncTime.setText(String.format("%s:%s", getString(R.string.last_sync), createTime));
                                    setDetail(bean);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError error) {
                    DialogUtil.closeProgress();
                }
            });
        } else {
            // Without a device no request is made, so the dialog onCreate showed is closed here.
            DialogUtil.closeProgress();
        }
    }

    /**
     * Opens a wheel dialog of the target choices with the current target preselected; indexOf
     * returns -1 when the target is not in the list. Confirming sends the chosen text to
     * upStepTarget.
     */
    private void setStep() {
        int select = mTargetList.indexOf(String.valueOf(mTarget));
        DialogUtil.showDialogWheelView(this, getString(R.string.settings_tagr), mTargetList, select,
                new DialogUtil.DialogClickSelectListener() {
                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositiveClick(Dialog dialog, WheelView wheelView) {
                        String tagr = wheelView.getSeletedItem();
                        upStepTarget(tagr);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * tid is sent only when the loaded summary has a non-empty one.
     */
    private void upStepTarget(final String target) {
        if (UserBean.getInstance().deviceBean != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            if (mStepBean != null && !TextUtils.isEmpty(mStepBean.tid)) {
                params.put("tid", mStepBean.tid);
            }
            params.put("target", target);
            NetWorkManager.getInstance().upStepTarget(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            int retCode = jo.optInt("retCode", -1);
                            // The screen and the broadcast change only after the server accepts
                            // the value; on failure the previous target stays in place.
                            if (retCode == 0) {
                                int value = ContextUtil.toInt(target);
                                setStepTarget(value);
                                //发送广播
                                Intent intent = new Intent("ferace_action_step_target_changed");
                                intent.putExtra("value", value);
                                sendBroadcast(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError error) {

                }
            });
        }
    }

    /**
     * Asks the server to push a refresh command to the device with type "1". On success it resets
     * mCount and queues the first delayed reload 5 seconds later. Any non-empty server message is
     * shown as a toast, whatever the retCode.
     */
    public void syncSportData() {
        DialogUtil.showProgress(this, R.string.loading);
        if (UserBean.getInstance().deviceBean != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            params.put("type", "1");
            NetWorkManager.getInstance().pushRefreshComm(params, new RequestCallback() {
                @Override
                public void onSuccess(Object o) {
                    DialogUtil.closeProgress();
                    if (o instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) o);
                            int retCode = jo.optInt("retCode", -1);
                            String msg = jo.optString("message");
                            if (retCode == 0) {
                                mCount = 0;
                                Message message = mSyncSportDataHandler.obtainMessage();
                                message.what = AUTO_F5;
                                mSyncSportDataHandler.sendMessageDelayed(message, 5000);
                            }
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtils.showShort(getApplicationContext(), msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError serverError) {
                    ToastUtils.showShort(getApplicationContext(), R.string.sync_fail);
                    DialogUtil.closeProgress();
                }
            });
        } else {
            DialogUtil.closeProgress();
        }
    }

    /**
     * Draws one bar per day; each bar's layout weight is its step count divided by curMaxTarget,
     * so the scale must be updated before rebinding.
     */
    class StepDetailAdapter extends RecyclerView.Adapter<StepDetailAdapter.MyViewHolder> {

        @Override
        public StepDetailAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_step_detail, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(StepDetailAdapter.MyViewHolder holder, int position) {
            final StepBean item = mStepList.get(position);
            holder.tvDate.setText(item.dayOfMonth);
            float weight = ContextUtil.toFloat(item.stepNum) / (float) curMaxTarget;
            holder.ivStep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, weight));
            // Only the selected day gets the highlight colour and writes its createTime into the
            // sync-time view, so rebinding keeps that view in step with the selection.
            if (item.checked) {
                holder.ivStep.setColorFilter(getResources().getColor(R.color.btn_themer_color_1));
                holder.tvDate.setTextColor(getResources().getColor(R.color.tv_color));
                tvSyncTime.setText(item.createTime);
            } else {
                holder.ivStep.setColorFilter(getResources().getColor(R.color.btn_themer_color_3));
                holder.tvDate.setTextColor(getResources().getColor(R.color.tv_color));
            }

            // Tapping a day makes it the only selected entry, shows its summary, and rebinds every
            // item to move the highlight.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (StepBean bean : mStepList) {
                        bean.checked = false;
                    }
                    item.checked = true;
                    setDetail(item);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mStepList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvDate;
            ImageView ivStep;
            View layout;

            public MyViewHolder(View itemView) {
                super(itemView);
                tvDate = (TextView) itemView.findViewById(R.id.date_tv);
                ivStep = (ImageView) itemView.findViewById(R.id.step_iv);
                layout = itemView.findViewById(R.id.item_layout);
            }
        }

    }

    /**
     * Runs the reload loop: because the count is checked before it is incremented, initData runs
     * for counts 0, 1 and 2, that is at 5, 10 and 15 seconds after a successful sync. The fourth
     * message, at 20 seconds, does nothing.
     */
    private Handler mSyncSportDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == AUTO_F5) {
                if (mCount++ < 3) {
                    initData();
                    Message message = obtainMessage();
                    message.what = AUTO_F5;
                    sendMessageDelayed(message, 5000);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pending reload messages are dropped so that no initData call runs after the activity is
        // gone.
        mSyncSportDataHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
