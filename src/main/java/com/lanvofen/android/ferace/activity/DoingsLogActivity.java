/*
 * Shows one day's activity log for the bound device: calories, sport time and stand count as three
 * rings, a three-part progress view, detail rows per sport, and a 24-bar hourly stand chart. The
 * date label holds the day as yyyy-MM-dd text. onCreate sets it to today, and the arrow buttons or
 * the calendar screen's result change it, each then calling quetNet with that text. quetNet parses
 * the JSON reply into a LogActivityBean and posts it to mHandler, which passes it to fillDatas on
 * the UI thread. fillDatas rebuilds the views and refills mStandSubList, which the chart adapter
 * reads directly.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.LogActivityBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.LogView;
import com.lanvofen.android.ferace.view.RingCircleView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态日志
 */
public class DoingsLogActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Holds the shown day as yyyy-MM-dd text. onClick reads it back to split into year, month and
     * day or to step a day forward or back, so it must keep that pattern.
     */
    private TextView mDoingTimeTv;
    //圆环
    private RingCircleView mDoingCaloriesRing;
    private RingCircleView mDoingSportRing;
    private RingCircleView mDoingStandRing;

    //卡路里的数据
    private LinearLayout mLinearLayoutCal;
    //运动时间
    private LinearLayout mLinearLayoutSportTime;

    /**
     * Layout types passed to checkDesData. addViewRelativeLayoutCal compares against the literals
     * 1 and 2, so TYPE_CALORIE rows go to the calorie list and TYPE_SPORT rows to the sport time
     * list; any other value builds a row that is never attached.
     */
    private final int TYPE_STAND = 3;
    private final int TYPE_SPORT = 2;
    private final int TYPE_CALORIE = 1;


    //站立次数
    private TextView mDoingStandNumberTv;

    //上、下一时间按钮
    private ImageView mIvUpTime;
    private ImageView mIvNextTime;

    //站立次数的recyclerView
    private RecyclerView mRecyclerView;

    /**
     * Reads mStandSubList directly, so every change to that list is followed by
     * notifyDataSetChanged.
     */
    private LogActivityAdapter mLogActivityAdapter;

    //自定义
    private LogView mLogview;

    /**
     * After initStand this holds one entry per hour of the day, with the index equal to the hour.
     * fillDatas writes stand counts into it, and the adapter draws one bar per entry.
     */
    public List<LogActivityBean.StandSub> mStandSubList = new ArrayList<>();

    /**
     * The only message code handleMessage acts on. quetNet posts the parsed bean under it, or a
     * message with no object for a day without data.
     */
    private final int WHAT_MSG = 13;
    /**
     * Created in the constructor with the no-argument Handler, so it is bound to the looper of the
     * thread that builds the activity. Its messages are handled there only after the code
     * currently running on that thread returns.
     */
    private Handler mHandler;

    /**
     * Request code for the calendar screen; onActivityResult acts only on results carrying it.
     */
    private final int REQUESTCODE_DOING_LOG = 21;


    /**
     * Refills the list with 24 slots whose timePoint runs from "0" to "23" and whose count is 0. A
     * reply that lists only some hours therefore still leaves grey bars for the rest. Both
     * branches build the same content; the else branch only covers a list that has been set to
     * null.
     */
    private void initStand() {
        if (mStandSubList != null) {
            if (mStandSubList.size() > 0) {
                mStandSubList.clear();
            }
            for (int x = 0; x < 24; x++) {
                mStandSubList.add(new LogActivityBean.StandSub(String.valueOf(x), 0));
            }
        } else {
            mStandSubList = new ArrayList<>();
            for (int x = 0; x < 24; x++) {
                mStandSubList.add(new LogActivityBean.StandSub(String.valueOf(x), 0));
            }
        }
    }

    public DoingsLogActivity() {
        // handleMessage casts msg.obj to LogActivityBean. A message sent with sendEmptyMessage
        // carries a null obj, which fillDatas treats as a day without data.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == WHAT_MSG) {
                    LogActivityBean logActivityBean = (LogActivityBean) msg.obj;
                    fillDatas(logActivityBean);
                }
            }
        };
    }

    /**
     * 数据填充
     */
    private void fillDatas(LogActivityBean bean) {
        //无数据
        if (bean == null) {
            // A null bean clears the rings, both detail lists and the hour list, so no bars are
            // shown rather than 24 grey ones.
            Log.d(TAG, "fillDatas: bena is NULL");
            // Only the three current values drop to 0; the maximums set for an earlier day stay in
            // the progress view.
            if (mLogview != null) {
                mLogview.setProgressOne(0);
                mLogview.setProgressTwo(0);
                mLogview.setProgressThree(0);
            }
            // The rings, the lists and the RecyclerView are used here without null checks, unlike
            // in the data branch, so this branch needs assignViews to have run first.
            mDoingCaloriesRing.setValue(0f);
            mDoingSportRing.setValue(0f);
            mDoingStandRing.setValue(0f);
            // The stand text is emptied, but the date label is left as the caller set it.
            mDoingStandNumberTv.setText("");
            //清空数据
            //卡路里
            int countCal = mLinearLayoutCal.getChildCount();
            if (countCal > 0) {
                mLinearLayoutCal.removeAllViews();
            }
            //运动时间
            int count = mLinearLayoutSportTime.getChildCount();
            if (count > 0) {
                mLinearLayoutSportTime.removeAllViews();
            }

            //站立次数
            mStandSubList.clear();
            if (mLogActivityAdapter != null) {
                mLogActivityAdapter.notifyDataSetChanged();
            }
            //滚动
            mRecyclerView.scrollToPosition(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

        } else {
            //是一个时间信息
            if (mDoingTimeTv != null) {
                // bean.time is the date string quetNet sent, so the label ends up showing the day
                // whose data is drawn.
                mDoingTimeTv.setText(bean.time);
            }


            // Part three of the progress view shows calories, part two sport time and part one the
            // stand count. In each part, ratio sets the maximum and turrentTotal sets the current
            // value.
            if (mLogview != null) {

                // Each metric has its own try, so a bad value in one does not stop the others.
                // Float.valueOf throws on text that is not a number. With ratio "abc" the
                // exception fires before turrentTotal is read, so neither the maximum nor the
                // value of that part changes.
                try {
                    if (!TextUtils.isEmpty(bean.mCalories.ratio)) {
                        mLogview.setMaxProgressThree(Float.valueOf(bean.mCalories.ratio));
                    }
                    if (!TextUtils.isEmpty(bean.mCalories.turrentTotal)) {
                        mLogview.setProgressThree(Float.valueOf(bean.mCalories.turrentTotal));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (!TextUtils.isEmpty(bean.mSportTime.ratio)) {
                        mLogview.setMaxProgressTwo(Float.valueOf(bean.mSportTime.ratio));
                    }
                    if (!TextUtils.isEmpty(bean.mSportTime.turrentTotal)) {
                        mLogview.setProgressTwo(Float.valueOf(bean.mSportTime.turrentTotal));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (!TextUtils.isEmpty(bean.mStandNumber.ratio)) {
                        mLogview.setMaxProgressOne(Float.valueOf(bean.mStandNumber.ratio));
                    }
                    if (!TextUtils.isEmpty(bean.mStandNumber.turrentTotal)) {
                        mLogview.setProgressOne(Float.valueOf(bean.mStandNumber.turrentTotal));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            //动态卡路里
            if (mDoingCaloriesRing != null) {
                // Same parsing rules as for the progress view. An empty ratio keeps the ring's
                // previous maximum, and an empty turrentTotal keeps its previous value.
                try {
                    if (!TextUtils.isEmpty(bean.mCalories.ratio)) {
                        mDoingCaloriesRing.setMaxValue(Float.valueOf(bean.mCalories.ratio));
                    }
                    if (!TextUtils.isEmpty(bean.mCalories.turrentTotal)) {
                        mDoingCaloriesRing.setValue(Float.valueOf(bean.mCalories.turrentTotal));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (mLinearLayoutCal != null) {
                //卡路里
                int count = mLinearLayoutCal.getChildCount();
                // Old rows are removed before the header is added. Without this, each day's rows
                // would pile up under the previous day's.
                if (count > 0) {
                    mLinearLayoutCal.removeAllViews();
                }
                // The header row places the label on the left and the total/goal text on the right
                // of a full-width RelativeLayout.
                RelativeLayout relativeLayout = new RelativeLayout(mContext);
                RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                relativeLayout.setLayoutParams(rootLayoutParams);


                TextView textView = new TextView(mContext);
                RelativeLayout.LayoutParams layoutParamsTv = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsTv.addRule(RelativeLayout.CENTER_VERTICAL);
                textView.setLayoutParams(layoutParamsTv);
                textView.setText(getString(R.string.calories_burned));

                relativeLayout.addView(textView);

                TextView textView1 = new TextView(mContext);
                RelativeLayout.LayoutParams layoutParamsTv1 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsTv1.addRule(RelativeLayout.CENTER_VERTICAL);
                // -1 is RelativeLayout.TRUE, which switches the rule on.
                layoutParamsTv1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                textView1.setLayoutParams(layoutParamsTv1);
                // The strings from the reply are passed as they are, not the parsed floats, so
                // this text shows them even when the rings above skipped them.
                textView1.setText(getString(R.string.calories_value, bean.mCalories.turrentTotal, bean.mCalories.ratio));
                relativeLayout.addView(textView1);

                mLinearLayoutCal.addView(relativeLayout);
            }

            // The header is added first. The per-sport rows that checkDesData appends therefore
            // sit below it, in the order of mSportTypeList, which follows the key order of the
            // reply's map.
            if (mLinearLayoutCal != null && bean.mCalories.mSportTypeList.size() > 0) {

                List<LogActivityBean.SportType> list = bean.mCalories.mSportTypeList;
                for (LogActivityBean.SportType sportType : list) {
                    if (sportType != null) {
                        // Here cal is the calorie text the reply gave for that sport, so
                        // checkDesData formats it as calories.
                        checkDesData(TYPE_CALORIE, sportType.sportType, sportType.dis, sportType.cal);

                    }


                }


            }
            //动态运动

            if (mDoingSportRing != null) {
                try {
                    if (!TextUtils.isEmpty(bean.mSportTime.ratio)) {
                        mDoingSportRing.setMaxValue(Float.valueOf(bean.mSportTime.ratio));
                    }
                    if (!TextUtils.isEmpty(bean.mSportTime.turrentTotal)) {
                        mDoingSportRing.setValue(Float.valueOf(bean.mSportTime.turrentTotal));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Same rebuild as for calories: clear the list, add a header with the sport time total
            // and goal, then add one row per sport.
            if (mLinearLayoutSportTime != null) {
                //运动时间

                int count = mLinearLayoutSportTime.getChildCount();
                if (count > 0) {
                    mLinearLayoutSportTime.removeAllViews();
                }

                RelativeLayout relativeLayout = new RelativeLayout(mContext);
                RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                relativeLayout.setLayoutParams(rootLayoutParams);


                TextView textView = new TextView(mContext);
                RelativeLayout.LayoutParams layoutParamsTv = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsTv.addRule(RelativeLayout.CENTER_VERTICAL);
                textView.setLayoutParams(layoutParamsTv);
                textView.setText(getString(R.string.sport_time));

                relativeLayout.addView(textView);

                TextView textView1 = new TextView(mContext);
                RelativeLayout.LayoutParams layoutParamsTv1 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsTv1.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParamsTv1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                textView1.setLayoutParams(layoutParamsTv1);
                textView1.setText(getString(R.string.sport_value, bean.mSportTime.turrentTotal, bean.mSportTime.ratio));
                relativeLayout.addView(textView1);
                mLinearLayoutSportTime.addView(relativeLayout);
            }


            if (mLinearLayoutSportTime != null && bean.mSportTime.mSportTypeList.size() > 0) {
                List<LogActivityBean.SportType> list = bean.mSportTime.mSportTypeList;
                for (LogActivityBean.SportType sportType : list) {
                    if (sportType != null) {
                        // For this list quetNet stored the map's minit value in cal, so
                        // checkDesData formats it as minutes.
                        checkDesData(TYPE_SPORT, sportType.sportType, sportType.dis, sportType.cal);

                    }


                }


            }

            //动态站立

            if (mDoingStandRing != null) {
                try {
                    if (!TextUtils.isEmpty(bean.mStandNumber.ratio)) {
                        mDoingStandRing.setMaxValue(Float.valueOf(bean.mStandNumber.ratio));
                    }
                    if (!TextUtils.isEmpty(bean.mStandNumber.turrentTotal)) {
                        mDoingStandRing.setValue(Float.valueOf(bean.mStandNumber.turrentTotal));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (mDoingStandNumberTv != null) {
                // Unlike the rings, this text is set even when the numbers are empty or not
                // numeric.
                mDoingStandNumberTv.setText(getString(R.string.stand_value, bean.mStandNumber.turrentTotal, bean.mStandNumber.ratio));
            }
            //站立

            if (bean.mStandNumber.mStandSubList != null && bean.mStandNumber.mStandSubList.size() > 0) {
                //重新初始化站立信息
                initStand();
                // Each sub's timePoint is taken as an hour index into the 24 slots. For timePoint
                // "9" with dis 3, slot 9 gets 3 and its bar turns coloured. A key such as "24" or
                // "x" throws in get or parseInt; the throw is caught and only that entry is
                // skipped.
                for (LogActivityBean.StandSub sub : bean.mStandNumber.mStandSubList) {
                    try {
                        int index = Integer.parseInt(sub.timePoint);
                        mStandSubList.get(index).dis = sub.dis;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                if (mLogActivityAdapter != null) {
                    mLogActivityAdapter.notifyDataSetChanged();

                }
                // Scrolls to the phone's current hour, not to an hour taken from the data. At
                // 14:xx the bar for hour 14 is brought into view.
                mRecyclerView.scrollToPosition(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

            } else {
                //清空数据
                initStand();
                // initStand has just reset all 24 slots to 0, so every bar is drawn grey; a null
                // bean instead leaves the chart empty.
                if (mLogActivityAdapter != null) {
                    mLogActivityAdapter.notifyDataSetChanged();

                }
                mRecyclerView.scrollToPosition(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            }


        }

    }

    /**
     * Builds one detail row from a sport entry. type picks the wording of the left text, and
     * layoutType picks both how cal is formatted and which list receives the row. Types 1 to 5 and
     * 7 to 9 put a sport name and the distance into the sport_dis_type format. Type 6 uses the
     * step format with dis alone, and any other type keeps the unknown text.
     */
    private void checkDesData(int layoutType, int type, String dis, String cal) {
        String des = getString(R.string.unknown);
        //第二行数据
        String data = getString(R.string.step_calorie_v, "--");
        if (1 == type) {
            //户外散步
            des = getString(R.string.sport_dis_type, getString(R.string.hiking), String.valueOf(dis));
        } else if (2 == type) {
            //跑步
            des = getString(R.string.sport_dis_type, getString(R.string.run), String.valueOf(dis));

        } else if (3 == type) {
            //跑步机
            des = getString(R.string.sport_dis_type, getString(R.string.indoor_run), String.valueOf(dis));

        } else if (4 == type) {
            //骑行
            des = getString(R.string.sport_dis_type, getString(R.string.cycling), String.valueOf(dis));

        } else if (5 == type) {
            //骑行机
            des = getString(R.string.sport_dis_type, getString(R.string.indoor_cycling), String.valueOf(dis));


        } else if (6 == type) {
            //:步行
            des = getString(R.string.v_step, String.valueOf(dis));


        } else if (7 == type) {
            //:登山
            des = getString(R.string.sport_dis_type, getString(R.string.climbing), String.valueOf(dis));


        } else if (8 == type) {
            //:游泳
            des = getString(R.string.sport_dis_type, getString(R.string.swim), String.valueOf(dis));


        } else if (9 == type) {
            //:睡眠
            des = getString(R.string.sport_dis_type, getString(R.string.sleep), String.valueOf(dis));


        }
        //当前type= 1 卡路里的数据
        if (1 == layoutType) {

            //  Calories
            data = getString(R.string.step_calorie_v, String.valueOf(cal));
        } else {
            //分钟

            try {
                // Integer.valueOf accepts only whole numbers. A value like "12.5", or an empty
                // cal, throws, and the row falls back to the time_minuter text with the raw
                // string.
                data = TimeUtils.getMinuterFormat(mContext, Integer.valueOf(cal));
            } catch (Exception e) {
                e.printStackTrace();
                data = getString(R.string.time_minuter, cal);

            }
        }


        addViewRelativeLayoutCal(des, data, layoutType);
    }

    /**
     * Builds a full-width row with des on the left and data on the right, both vertically centred.
     * It appends the row to the calorie list for layoutType 1 or to the sport time list for 2; for
     * other values the row is never added.
     */
    private void addViewRelativeLayoutCal(String des, String data, int layoutType) {
        RelativeLayout relativeLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 10 of spacing above each detail row is not scaled for
        // screen density. Header rows have no margin.
        rootLayoutParams.setMargins(0, 10, 0, 0);
        relativeLayout.setLayoutParams(rootLayoutParams);


        TextView textView = new TextView(mContext);
        RelativeLayout.LayoutParams layoutParamsTv = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsTv.addRule(RelativeLayout.CENTER_VERTICAL);
        textView.setLayoutParams(layoutParamsTv);
        textView.setText(des);
        relativeLayout.addView(textView);

        TextView textView1 = new TextView(mContext);
        RelativeLayout.LayoutParams layoutParamsTv1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsTv1.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParamsTv1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        textView1.setLayoutParams(layoutParamsTv1);
        textView1.setText(data);
        relativeLayout.addView(textView1);
        if (1 == layoutType) {
            mLinearLayoutCal.addView(relativeLayout);
        } else if (2 == layoutType) {
            mLinearLayoutSportTime.addView(relativeLayout);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doings_log);
        initTitleBar(R.string.log_activity);
        // assignViews must run before initStand and fillDatas, because the null branch of
        // fillDatas uses the views it looks up without checking them.
        assignViews();
        //初始化站立的点信息
        initStand();

        // The date is formatted as yyyy-MM-dd, the pattern that onClick and getTime expect when
        // they read the label back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String formatTime = format.format(new Date(System.currentTimeMillis()));
        if (mDoingTimeTv != null) {
            mDoingTimeTv.setText(formatTime);
        }
        quetNet(formatTime);
        // This clears the views at once. The reply reaches fillDatas through mHandler's queue, so
        // it is handled after onCreate returns, and this call never overwrites it.
        fillDatas(null);

    }

    /**
     * Looks up the views and sets up the stand chart as a horizontal list backed by
     * LogActivityAdapter. The date label and both arrow buttons share onClick.
     */
    private void assignViews() {


        mDoingTimeTv = (TextView) findViewById(R.id.doing_time_tv);
        mLogview = (LogView) findViewById(R.id.logview);
        //卡路里
        mDoingCaloriesRing = (RingCircleView) findViewById(R.id.doing_calories_ring);
        //运动
        mDoingSportRing = (RingCircleView) findViewById(R.id.doing_sport_ring);
        //站立
        mDoingStandRing = (RingCircleView) findViewById(R.id.doing_stand_ring);
        //站立文字的内容
        mDoingStandNumberTv = (TextView) findViewById(R.id.doing_stand_number_tv);
        //前一天按钮
        mIvUpTime = (ImageView) findViewById(R.id.up_time_iv);
        //下一天按钮
        mIvNextTime = (ImageView) findViewById(R.id.next_time_iv);

        mLinearLayoutCal = (LinearLayout) findViewById(R.id.calorie_linear);

        mLinearLayoutSportTime = (LinearLayout) findViewById(R.id.sport_time_linear);

        //站立次数的RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Horizontal orientation lays the hour bars side by side, and fillDatas scrolls them with
        // scrollToPosition.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mLogActivityAdapter = new LogActivityAdapter();
        mRecyclerView.setAdapter(mLogActivityAdapter);


        mDoingTimeTv.setOnClickListener(this);
        mIvUpTime.setOnClickListener(this);
        mIvNextTime.setOnClickListener(this);
    }

    /**
     * Draws one bar per entry of mStandSubList: coloured when that hour has a stand count above 0,
     * grey otherwise.
     */
    class LogActivityAdapter extends RecyclerView.Adapter<LogActivityAdapter.MyViewHolder> {
        private final int THRESHOLD = 100;

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.layout_item_stand, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            LogActivityBean.StandSub bean = mStandSubList.get(position);
            //显示的时间
            int time = 0;
            try {
                // A timePoint that is not a number leaves time at 0. That counts as a labelled
                // hour, so the raw text is shown.
                time = Integer.parseInt(bean.timePoint);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only hours divisible by 5, plus the last hour 23, get a label: 0, 5, 10, 15, 20 and
            // 23. Every other bar gets an empty text, which also clears any label left in a
            // recycled holder.
            int remainder = time % 5;
            if (remainder != 0 && time != 23) {
                holder.mTvPillar.setText("");
            } else {
                holder.mTvPillar.setText(bean.timePoint);

            }

            // Both branches set a colour because holders are reused. Setting only the coloured
            // case would leave old colours on hours with no stands.
            if (bean.dis > 0) {
                holder.mViewPillar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.pillar_color));
            } else {
                //灰色
                holder.mViewPillar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.pillar_gray));

            }

        }

        @Override
        public int getItemCount() {
            // This is 0 after the null-bean branch clears the list, and 24 after initStand.
            return mStandSubList.size();
        }

        /**
         * Holds the bar view and its hour label from layout_item_stand.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView mTvPillar;
            View mViewPillar;

            public MyViewHolder(View itemView) {
                super(itemView);
                mViewPillar = itemView.findViewById(R.id.item_view_pillar);
                //两位数的字
                mTvPillar = (TextView) itemView.findViewById(R.id.item_view_pillar_index);


            }
        }
    }


    /**
     * Requests the given day's log for the bound device's sn. Without a bound device it only shows
     * a toast and sends nothing, so the views keep their content. The reply is parsed inside the
     * callback and handed to the UI through mHandler.
     */
    private void quetNet(String time) {
        if (UserBean.getInstance().deviceBean == null) {
            ToastUtils.showShort(getApplicationContext(), R.string.not_bind_curr_devices);
        } else {
            NetWorkManager.getInstance().queryDoingLogActivity(UserBean.getInstance().deviceBean.sn, time, new RequestCallback() {
                @Override
                public void onSuccess(Object o) {
                    // Only a String reply is parsed; any other object is ignored.
                    if (o != null && o instanceof String) {
                        try {
                            // A JSONException from a malformed reply is caught and only logged, so
                            // nothing is posted.
                            JSONObject jo = new JSONObject((String) o);
                            Log.d(TAG, "onSuccess: o" + jo.toString());
                            // A missing retCode reads as -1, so only an explicit 0 counts as
                            // success.
                            int resCode = jo.optInt("retCode", -1);
                            if (resCode == 0) {
                                //详细的数据 data
                                LogActivityBean logActivityBean = new LogActivityBean();
                                // Only a non-empty data array produces a bean. Otherwise the else
                                // branch posts a message without one.
                                JSONArray dataArray = jo.optJSONArray("data");
                                if (dataArray != null && dataArray.length() > 0) {


                                    for (int x = 0; x < dataArray.length(); x++) {
                                        JSONObject jsonObject = dataArray.optJSONObject(x);
                                        if (jsonObject != null) {
                                            //1:卡路里 2：时间 3:站立
                                            int type = jsonObject.optInt("ratioType");
                                            if (type == 1) {
                                                logActivityBean.mCalories.ratioType = type;
                                                logActivityBean.mCalories.ratio = jsonObject.optString("ratio");
                                                logActivityBean.mCalories.turrentTotal = jsonObject.optString("turrentTotal");


                                                JSONObject mapJson = jsonObject.optJSONObject("map");
                                                if (mapJson != null) {
                                                    // Each key of map is a sport type id and must be an
                                                    // integer string, because it is parsed with
                                                    // Integer.parseInt below.
                                                    Iterator<String> mapKey = mapJson.keys();
                                                    while (mapKey.hasNext()) {
                                                        //key
                                                        String key = mapKey.next();
                                                        JSONObject jsonDisCal = mapJson.optJSONObject(key);
                                                        LogActivityBean.SportType sportType = new LogActivityBean.SportType();
                                                        // dis is read as a double and truncated: 3.7 becomes
                                                        // "3". A missing dis gives NaN, which casts to 0 and
                                                        // shows as "0".
                                                        sportType.dis = String.valueOf((int) jsonDisCal.optDouble("dis"));
                                                        sportType.cal = jsonDisCal.optString("cal");
                                                        //type
                                                        sportType.sportType = Integer.parseInt(key);
                                                        logActivityBean.mCalories.mSportTypeList.add(sportType);
                                                    }

                                                }


                                            } else if (type == 2) {
                                                logActivityBean.mSportTime.ratioType = type;
                                                logActivityBean.mSportTime.ratio = jsonObject.optString("ratio");
                                                logActivityBean.mSportTime.turrentTotal = jsonObject.optString("turrentTotal");

                                                JSONObject mapJson = jsonObject.optJSONObject("map");
                                                if (mapJson != null) {
                                                    Iterator<String> mapKey = mapJson.keys();
                                                    while (mapKey.hasNext()) {
                                                        //key
                                                        String key = mapKey.next();
                                                        JSONObject jsonDisCal = mapJson.optJSONObject(key);
                                                        LogActivityBean.SportType sportType = new LogActivityBean.SportType();
                                                        sportType.dis = String.valueOf((int) jsonDisCal.optDouble("dis"));
                                                        // For sport time the minutes are read from minit and
                                                        // kept in the cal field, which checkDesData formats
                                                        // as minutes for TYPE_SPORT.
                                                        sportType.cal = jsonDisCal.optString("minit");
                                                        //type
                                                        sportType.sportType = Integer.parseInt(key);
                                                        logActivityBean.mSportTime.mSportTypeList.add(sportType);
                                                    }

                                                }

                                            } else if (type == 3) {
                                                logActivityBean.mStandNumber.ratioType = type;
                                                logActivityBean.mStandNumber.ratio = jsonObject.optString("ratio");
                                                logActivityBean.mStandNumber.turrentTotal = jsonObject.optString("turrentTotal");
                                                //站立
                                                JSONObject mapJson = jsonObject.optJSONObject("map");
                                                if (mapJson != null) {
                                                    // Here each key is an hour of the day and dis is the
                                                    // stand count for it. dis is read with optInt, so a
                                                    // missing value is 0, and fillDatas later uses the
                                                    // key as an index into the 24 slots.
                                                    Iterator<String> mapKey = mapJson.keys();
                                                    while (mapKey.hasNext()) {
                                                        //key
                                                        String key = mapKey.next();
                                                        JSONObject jsonDisCal = mapJson.optJSONObject(key);
                                                        LogActivityBean.StandSub standSub = new LogActivityBean.StandSub();
                                                        standSub.dis = jsonDisCal.optInt("dis");
                                                        standSub.timePoint = key;
                                                        logActivityBean.mStandNumber.mStandSubList.add(standSub);


                                                    }

                                                }

                                            }
                                        }

                                    }
                                    // The requested date travels with the bean, so fillDatas can
                                    // show it on the label together with the data.
                                    logActivityBean.time = time;
                                    // Handing the bean over through mHandler keeps all view
                                    // updates on the UI thread. Nothing is posted when retCode is
                                    // not 0, so the views keep their previous content.
                                    Message message = mHandler.obtainMessage();
                                    message.what = WHAT_MSG;
                                    message.obj = logActivityBean;
                                    mHandler.sendMessage(message);
                                } else {
                                    Log.d(TAG, "onSuccess: dataArray is NULL or length is Zero");
                                    // A day without data shows empty under the date it was asked for.
                                    mHandler.sendEmptyMessage(WHAT_MSG);

                                }


                            } else {
                                Log.d(TAG, "onSuccess: resCode = " + resCode);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                }

                @Override
                public void onFail(ServerError serverError) {
                    // A failed request only logs. Nothing is posted, so the rings, lists and chart
                    // stay as they were.
                    Log.d(TAG, "onFail: -------");

                }
            });
        }
    }


    /**
     * A click on the label opens the calendar at the shown day. The arrows write the day before or
     * after to the label and request it right away.
     */
    @Override
    public void onClick(View v) {
        String text;
        String time;
        switch (v.getId()) {
            case R.id.doing_time_tv:
                Log.d(TAG, "onClick: doing_sport_time_tv");
                if (mDoingTimeTv != null) {
                    text = mDoingTimeTv.getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        Intent intent = new Intent(mContext, DoingsLogCalendarActivity.class);
                        // Splitting yyyy-MM-dd text on '-' gives three parts, year, month and day,
                        // which are passed as strings in a Bundle under the time extra. The label
                        // must hold that pattern, since fewer parts would make the indexing throw.
                        String[] time1 = text.split("-");
                        //年月日需要根据text来分割
                        Bundle bundle = new Bundle();
                        bundle.putString("year", time1[0]);
                        bundle.putString("month", time1[1]);
                        bundle.putString("day", time1[2]);
                        intent.putExtra("time", bundle);
                        startActivityForResult(intent, REQUESTCODE_DOING_LOG);
                    } else {
                        Log.d(TAG, "onClick: text Time is NULL");
                    }
                }
                break;
            case R.id.next_time_iv:
                Log.d(TAG, "onClick: next_time_iv");
                if (mDoingTimeTv != null) {
                    text = mDoingTimeTv.getText().toString();
                    // true moves to the next day, false to the previous one.
                    time = getTime(text, true);
                    mDoingTimeTv.setText(time);
                    quetNet(time);

                }

                break;
            case R.id.up_time_iv:
                Log.d(TAG, "onClick: up_time_iv");
                if (mDoingTimeTv != null) {
                    text = mDoingTimeTv.getText().toString();
                    time = getTime(text, false);
                    mDoingTimeTv.setText(time);
                    quetNet(time);
                }

                break;
        }
    }

    /**
     * Parses the label with the yyyy-MM-dd pattern, moves it by 86,400,000 ms (24 * 60 * 60 *
     * 1000, one day), and formats the result with TimeUtils.formatPhotoDate. The product fits an
     * int, as 86,400,000 is below 2,147,483,647. The next click parses the returned text again
     * with the same pattern.
     */
    private String getTime(String text, boolean isUpOrDown) {
        long millisTime = TimeUtils.string2Millis(text, new SimpleDateFormat("yyyy-MM-dd"));
        //下一天加24个小时的数据
        if (isUpOrDown) {
            millisTime += 24 * 60 * 60 * 1000;
        } else {
            millisTime -= 24 * 60 * 60 * 1000;
        }
        String timeData = TimeUtils.formatPhotoDate(millisTime);
        return timeData;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on the calendar's request code with RESULT_OK. The returned time is epoch
        // milliseconds and is formatted to yyyy-MM-dd before it is shown and requested.
        if (REQUESTCODE_DOING_LOG == requestCode && resultCode == RESULT_OK) {
            // -1 means no date was returned. The label shows the date asked for, as after the
            // next and previous buttons.
            long time = data.getLongExtra("time", -1);
            if (time != -1) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String formatTime = format.format(new Date(time));
                mDoingTimeTv.setText(formatTime);
                quetNet(formatTime);


            } else {
                Log.d(TAG, "onActivityResult: time is -1");
            }


        }
    }
}
