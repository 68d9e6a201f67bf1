/*
 * Shows a month of sleep records as a horizontal bar chart, with a detail panel for the selected
 * night. onCreate builds 29 placeholder days in initRecyclerView, then initData fetches the
 * month's records and overwrites the matching placeholders, rescales the chart and selects the
 * newest day. SleepDetailAdapter draws each day as a bar sized by maxSleepDuration and split into
 * deep and light parts; tapping a bar moves the single checked flag and refreshes the detail
 * panel. syncSportData asks the server to push a refresh, and on success the handler re-runs
 * initData up to three times, five seconds apart.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.HomeSportsBean;
import com.lanvofen.android.ferace.entity.SleepBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ActivityCollector;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.ShareUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.lanvofen.android.ferace.utils.Constant;

public class SleepDetailActivity extends BaseActivity {

    /**
     * Built only from the "sleep_bean" intent extra and used only as the share payload; stays null
     * when the extra is absent.
     */
    private SleepBean mHomeSleepBean;

    private TextView tvDuration, tvDepthDuration, tvShallowDuration, tvTime, tvSyncTime, tvMaxSleep, tvMidSleep;
    /**
     * Holds exactly the 29 days made in initRecyclerView, oldest first; initData only updates
     * these entries in place and never adds or removes any.
     */
    private ArrayList<SleepBean> mSleepList = new ArrayList<SleepBean>();
    private RecyclerView mRecyclerView;
    private SleepDetailAdapter mAdapter;
    /**
     * Colour pairs for the selected and unselected bar segments, resolved once in onCreate and
     * applied by the adapter.
     */
    private int mCheckedDepthColor, mUnCheckedDepthColor, mCheckedShallowColor, mUnCheckedShallowColor;

    private int mCheckedDateColor, mUnCheckedDateColor;
    /**
     * Time of the checked day, copied from SleepBean.time when that row is bound, and sent as
     * qryTime by jumpStatistics.
     */
    private String selectedTime;
    private static final int AUTO_F5 = 10;
    /**
     * Bar scale shared by initData, which recomputes it, and the adapter, which divides each day's
     * duration by it.
     */
    private float maxSleepDuration = 9.0F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_detail);
        initTitleBar(R.string.sleep_detail);
        mCheckedDepthColor = getResources().getColor(R.color.color_depth_sleep);
        mUnCheckedDepthColor = getResources().getColor(R.color.color_depth_sleep_n);
        mCheckedShallowColor = getResources().getColor(R.color.color_light_sleep);
        mUnCheckedShallowColor = getResources().getColor(R.color.color_light_sleep_n);

        mCheckedDateColor = getResources().getColor(R.color.tv_color);
        mUnCheckedDateColor = getResources().getColor(R.color.tv_color);

        // Turns the home-screen sleep summary into a SleepBean for sharing; a parse failure in
        // TimeUtils leaves the bean only partly filled instead of stopping the screen.
        HomeSportsBean.Sleep sleep = getIntent().getParcelableExtra("sleep_bean");
        if (sleep != null) {
            mHomeSleepBean = new SleepBean();
            try {
                mHomeSleepBean.time = TimeUtils.dateTimeToDate(sleep.starTime);
                mHomeSleepBean.starTime = TimeUtils.dateTimeToHourMinute(sleep.starTime);
                mHomeSleepBean.endTime = TimeUtils.dateTimeToHourMinute(sleep.endTime);
                // Total is deep plus light, and both totals are scaled by 1000 as they are copied.
                mHomeSleepBean.duration = (sleep.deepSleepMinit + sleep.lightSleepMinit) * 1000;
                mHomeSleepBean.depthSleep = sleep.deepSleepMinit * 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Button button = (Button) findViewById(R.id.menu_btn);
        button.setBackgroundResource(R.mipmap.btn_share_bg);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns before sharing when the storage permission check fails, since the share
                // image must be written out first.
                if (!ContextUtil.check_WRITE_EXTERNAL_STORAGE(mContext, Constant.REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSIONS)) {
                    return;
                }
                String path = ShareUtils.createShareStepSleep(ActivityCollector.getActivity(), 9, null, mHomeSleepBean);
                ShareUtils.shareExercise(ActivityCollector.getActivity(), path);
            }
        });

        button.setVisibility(View.VISIBLE);
        findViewById(R.id.detail_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpStatistics();
            }
        });
        tvDuration = (TextView) findViewById(R.id.sleep_duration_tv);
        tvDepthDuration = (TextView) findViewById(R.id.depth_sleep_duration_tv);
        tvShallowDuration = (TextView) findViewById(R.id.shallow_sleep_duration_tv);
        tvTime = (TextView) findViewById(R.id.sleep_time_tv);
        tvSyncTime = (TextView) findViewById(R.id.last_sync_time_tv);
        findViewById(R.id.refresh_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncSportData();
            }
        });
        tvMaxSleep = (TextView) findViewById(R.id.max_sleep_tv);
        tvMidSleep = (TextView) findViewById(R.id.mid_sleep_tv);
        // Axis labels before any data arrives; initData replaces them with values derived from the
        // rounded maximum.
        tvMaxSleep.setText(String.format("%d%s", 8, getString(R.string.hour)));
        tvMidSleep.setText(String.format("%d%s", 4, getString(R.string.hour)));
        // The placeholder list must exist before initData runs, because the response only updates
        // entries whose titles are already in mSleepList.
        initRecyclerView();
        // The progress dialog opened here is closed by initData on every path: missing device,
        // success or failure.
        DialogUtil.showProgress(this, R.string.loading);
        initData();
    }

    /**
     * Opens the web statistics page for the bound device, choosing the Chinese or English path by
     * locale; nothing happens when no device is bound.
     */
    private void jumpStatistics() {
        if (UserBean.getInstance().deviceBean != null) {
            StringBuilder url = new StringBuilder();
            url.append("http://sport.example/portal");
            if (ContextUtil.isZh(this)) {
                url.append("/app/yidongsport/sleep.html?sn=");
            } else {
                url.append("/en/app/yidongsport/sleep.html?sn=");
            }
            url.append(UserBean.getInstance().deviceBean.sn)
                    .append("&sportType=2")
                    .append("&time=").append(System.currentTimeMillis());
            // qryTime is appended only after a bar has been bound as checked, so the page can open
            // on the selected day.
            if (!TextUtils.isEmpty(selectedTime)) {
                url.append("&qryTime=").append(selectedTime);
            }
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.sleep_detail));
            intent.putExtra("url", url.toString());
            startActivity(intent);
        }
    }

    /**
     * Loads the month chart for the current device and merges it into mSleepList. The recycler
     * view is shown only when the response has retCode 0 and a non-empty data array; any other
     * reply, a parse error or a failed request hides it.
     */
    public void initData() {
        // With no device or serial number there is nothing to query, so the dialog is closed and
        // the list keeps its zero placeholders.
        if (UserBean.getInstance().deviceBean == null || TextUtils.isEmpty(UserBean.getInstance().deviceBean.sn)) {
            DialogUtil.closeProgress();
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sn", UserBean.getInstance().deviceBean.sn);
        params.put("time", TimeUtils.getTime());
        NetWorkManager.getInstance().qrySportSleepChartMonth(params, new RequestCallback() {
            @Override
            public void onSuccess(Object data) {
                DialogUtil.closeProgress();
                if (data instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) data);
                        int retCode = jo.optInt("retCode", -1);
                        String message = jo.optString("message");
                        if (retCode == 0) {
                            JSONArray array = jo.optJSONArray("data");
                            if (array != null && array.length() > 0) {
                                mRecyclerView.setVisibility(View.VISIBLE);
                                List<Float> list = new ArrayList<Float>();
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Calendar calendar = Calendar.getInstance(), calendar2 = Calendar.getInstance();
                                int todayYear = calendar.get(Calendar.YEAR);
                                int todayMonth = calendar.get(Calendar.MONTH) + 1;
                                int today = calendar.get(Calendar.DAY_OF_MONTH);
                                String createTime = "--";
                                // Walks the array from last to first, so after the loop createTime
                                // holds the value of element 0.
                                for (int i = array.length() - 1; i >= 0; i--) {
                                    JSONObject obj = array.getJSONObject(i);
                                    float depthSleep = ContextUtil.toFloat(obj.optString("deepSleepMinit"));
                                    float shallowSleep = ContextUtil.toFloat(obj.optString("lightSleepMinit"));
                                    float duration = depthSleep + shallowSleep;
                                    createTime = obj.optString("createtime");
                                    String starTime = obj.optString("starTime");
                                    String endTime = obj.optString("endTime");
                                    // endTime must match yyyy-MM-dd HH:mm:ss; a parse failure
                                    // jumps to the catch, which hides the chart.
                                    Date endDate = df.parse(endTime);
                                    calendar2.setTime(endDate);
                                    int y = calendar2.get(Calendar.YEAR);
                                    int m = calendar2.get(Calendar.MONTH) + 1;
                                    int d = calendar2.get(Calendar.DAY_OF_MONTH);
                                    String title;
                                    // A night that ended today is titled "last night"; any other
                                    // night is titled by the day before it ended, as MM-dd. For
                                    // example, a record ending on the 6th of March gets the title
                                    // 03-05.
                                    if (y == todayYear && m == todayMonth && d == today) {
                                        title = getString(R.string.last_night);
                                    } else {
                                        calendar2.add(Calendar.DATE, -1);
                                        title = String.format("%02d-%02d", calendar2.get(Calendar.MONTH) + 1, calendar2.get(Calendar.DAY_OF_MONTH));
                                    }

                                    // Every entry whose title equals the derived title is
                                    // overwritten; a record whose title matches no placeholder is
                                    // still counted in the maximum below.
                                    for (SleepBean item : mSleepList) {
                                        if (item.title.equals(title)) {
                                            item.depthSleep = depthSleep;
                                            item.shallowSleep = shallowSleep;
                                            item.duration = duration;
                                            item.starTime = TimeUtils.dateTimeToHourMinute(starTime);
                                            item.endTime = TimeUtils.dateTimeToHourMinute(endTime);
                                        }
                                    }
                                    list.add(duration);
                                }
                                // round the chart maximum up to an even number of whole hours
                                maxSleepDuration = Collections.max(list);
                                if (maxSleepDuration % 3600 > 0) {
                                    maxSleepDuration += (3600 - maxSleepDuration % 3600);
                                }
                                if ((maxSleepDuration / 3600) % 2 > 0) {
                                    maxSleepDuration += 3600;
                                }
                                // Skipped once the activity is finishing, so a late response does
                                // not redraw or reselect. Otherwise the newest day is made the
                                // only checked entry and shown in the detail panel.
                                if (mAdapter != null && !isFinishing()) {
                                    mAdapter.notifyDataSetChanged();
                                    int index = mSleepList.size() - 1;
                                    mRecyclerView.scrollToPosition(index);
                                    SleepBean bean = mSleepList.get(index);
                                    for (SleepBean other : mSleepList) {
                                        other.checked = false;
                                    }
                                    bean.checked = true;
                                    setDetail(bean);
                                }
                                // Only a 14-character createTime is shown, split 4-2-2-2-2-2 into
                                // year-month-day hour:minute:second; other lengths leave the
                                // previous sync text in place.
                                if (!TextUtils.isEmpty(createTime) && createTime.length() == 14) {
                                    tvSyncTime.setText(String.format("%s:%s", getString(R.string.last_sync),
                                            String.format("%s-%s-%s %s:%s:%s", createTime.substring(0, 4),
                                                    createTime.substring(4, 6), createTime.substring(6, 8),
                                                    createTime.substring(8, 10), createTime.substring(10, 12),
                                                    createTime.substring(12, 14))));
                                }
                                // The maximum is already an even whole number of hours, so the
                                // middle label hour / 2 is exact.
                                int hour = Math.round(maxSleepDuration / 3600);
                                tvMaxSleep.setText(String.format("%d%s", hour, getString(R.string.hour)));
                                tvMidSleep.setText(String.format("%d%s", hour / 2, getString(R.string.hour)));
                                // Returning here is the only way to keep the chart visible; every
                                // other path in this callback falls through to hide it.
                                return;
                            }
                        } else {
                            Log.d(TAG, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached on a non-zero retCode, an empty array or any exception, and hides
                    // the chart. A response that is not a String skips this and leaves visibility
                    // unchanged.
                    mRecyclerView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFail(ServerError serverError) {
                DialogUtil.closeProgress();
                mRecyclerView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Builds one placeholder per day, from yesterday back 29 days. Each one goes in at the front,
     * so the list ends up oldest first with yesterday ("last night") last. That last entry is
     * scrolled to, checked and shown.
     */
    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(manager);
        for (int i = 1; i < 30; i++) {
            Calendar calendar = Calendar.getInstance();
            SleepBean bean = new SleepBean();
            calendar.add(Calendar.DAY_OF_MONTH, 0 - i);
            if (i == 1) {
                bean.title = getString(R.string.last_night);
            } else {
                bean.title = TimeUtils.getMMdd(calendar.getTime());
            }
            bean.depthSleep = 0;
            bean.shallowSleep = 0;
            bean.duration = 0;
            // time uses the yyMMdd form from TimeUtils, and the adapter later copies it into
            // selectedTime when the row is checked.
            bean.time = TimeUtils.getyyMMdd(calendar.getTime());
            mSleepList.add(0, bean);
        }
        mAdapter = new SleepDetailAdapter();
        mRecyclerView.setAdapter(mAdapter);
        int index = mSleepList.size() - 1;
        mRecyclerView.scrollToPosition(index);
        SleepBean bean = mSleepList.get(index);
        bean.checked = true;
        setDetail(bean);
    }

    /**
     * Fills the four detail views from a day's values. A null bean sets all four to null, and a
     * day missing its start or end time gets the start–end template with empty values.
     */
    private void setDetail(SleepBean bean) {
        String duration = null, depth = null, shallow = null, time = null;
        if (bean != null) {
            duration = TimeUtils.generateTimeHHmm((long) bean.duration);
            depth = TimeUtils.generateTimeHHmm((long) bean.depthSleep);
            shallow = TimeUtils.generateTimeHHmm((long) bean.shallowSleep);
            if (!TextUtils.isEmpty(bean.starTime) && !TextUtils.isEmpty(bean.endTime)) {
                time = getString(R.string.sleep_start_end_time, bean.starTime, bean.endTime);
            } else {
                time = getString(R.string.sleep_start_end_time, "", "");
            }
        }
        tvDuration.setText(duration);
        tvDepthDuration.setText(depth);
        tvShallowDuration.setText(shallow);
        tvTime.setText(time);
    }

    /**
     * Asks the server to push a refresh to the device, type "1". On retCode 0 it resets mCount and
     * starts the delayed reload cycle.
     */
    public void syncSportData() {
        DialogUtil.showProgress(this, R.string.loading);
        // Progress is shown before the device check, so this early return has to close it again.
        if (UserBean.getInstance().deviceBean == null) {
            DialogUtil.closeProgress();
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sn", UserBean.getInstance().deviceBean.sn);
        params.put("type", "1");
        NetWorkManager.getInstance().pushRefreshComm(params, new RequestCallback() {
            @Override
            public void onSuccess(Object data) {
                DialogUtil.closeProgress();
                if (data instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) data);
                        int retCode = jo.optInt("retCode", -1);
                        String msg = jo.optString("message");
                        if (retCode == 0) {
                            // Resetting the counter lets a new successful sync restart the three
                            // reloads even if an earlier cycle had ended.
                            mCount = 0;
                            Message message = mSyncSportDataHandler.obtainMessage();
                            message.what = AUTO_F5;
                            mSyncSportDataHandler.sendMessageDelayed(message, 5 * 1000);
                        }
                        // Any server message is shown as a toast, whether the request succeeded or
                        // not.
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
    }

    /**
     * Counts reloads in the current cycle; the handler compares it with 3 before incrementing it.
     */
    private int mCount = 0;
    /**
     * Bound to the looper of the thread that builds the activity, so initData runs there. Messages
     * go out at 5 s, 10 s and 15 s, with mCount at 0, 1 and 2, and each one reloads and schedules
     * the next. The message at 20 s finds mCount at 3 and stops the chain.
     */
    private Handler mSyncSportDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == AUTO_F5) {
                if (mCount++ < 3) {
                    initData();
                    Message message = obtainMessage();
                    message.what = AUTO_F5;
                    sendMessageDelayed(message, 5 * 1000);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops any pending reload so initData is not called after the activity is destroyed.
        mSyncSportDataHandler.removeMessages(AUTO_F5);
        super.onDestroy();
    }

    /**
     * Draws one column per entry in mSleepList and keeps exactly one entry checked after each tap.
     */
    class SleepDetailAdapter extends RecyclerView.Adapter<SleepDetailAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_sleep_detail, viewGroup, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
            final SleepBean item = mSleepList.get(i);
            myViewHolder.tvDate.setText(item.title);
            // The bar's layout weight is the day's share of the rounded maximum. For example,
            // 21600 against 28800 gives 0.75, and an empty day gives 0.
            float layoutWeight = item.duration / maxSleepDuration;
            myViewHolder.sleepLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, layoutWeight));
            // The deep part is its fraction of the day's total and the light part gets the rest.
            // For example, 7200 deep out of 28800 gives 0.25 and 0.75. A zero duration gives 0
            // deep and 1 light, which avoids dividing by zero.
            float depthWeight = item.duration > 0 ? item.depthSleep / item.duration : 0;
            myViewHolder.ivDepth.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, depthWeight));
            myViewHolder.ivShallow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1 - depthWeight));
            if (item.checked) {
                myViewHolder.ivDepth.setColorFilter(mCheckedDepthColor);
                myViewHolder.ivShallow.setColorFilter(mCheckedShallowColor);
                myViewHolder.tvDate.setTextColor(mCheckedDateColor);
                // selectedTime is updated only when the checked row is bound, so it follows the
                // selection after the notifyDataSetChanged that comes with every selection change.
                selectedTime = item.time;
            } else {
                myViewHolder.ivDepth.setColorFilter(mUnCheckedDepthColor);
                myViewHolder.ivShallow.setColorFilter(mUnCheckedShallowColor);
                myViewHolder.tvDate.setTextColor(mUnCheckedDateColor);
            }
            myViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing every flag first keeps a single checked day. The full refresh then
                    // recolours all bound rows and updates selectedTime.
                    for (SleepBean bean : mSleepList) {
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
            // Always 29, the fixed number of placeholder days.
            return mSleepList.size();
        }

        /**
         * Looks up the date label, bar container, the deep and light segments and the clickable
         * row once for each recycled view.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView tvDate;
            ImageView ivDepth, ivShallow;
            LinearLayout sleepLayout;
            View layout;

            public MyViewHolder(View itemView) {
                super(itemView);
                tvDate = (TextView) itemView.findViewById(R.id.date_tv);
                sleepLayout = (LinearLayout) itemView.findViewById(R.id.sleep_layout);
                ivDepth = (ImageView) itemView.findViewById(R.id.depth_iv);
                ivShallow = (ImageView) itemView.findViewById(R.id.shallow_iv);
                layout = itemView.findViewById(R.id.item_layout);

            }
        }
    }

}
