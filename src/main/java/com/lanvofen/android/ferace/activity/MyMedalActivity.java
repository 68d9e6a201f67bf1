/*
 * Shows every medal type for the bound device in a grid, marks the ones the device has earned,
 * then presents newly earned medals one at a time as popups with a burst of confetti. initData
 * fetches the medal list, refills mList (the grid adapter's list) and fills alarmList with medals
 * whose reminder is pending. medalAlarm takes the head of that queue, opens its popup and reports
 * it to the server. Closing a reminder popup calls medalAlarm again, so the queue drains one popup
 * per dismissal, and isAlarmShowing keeps a second chain from starting. Pulling the layout reruns
 * initData.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.MedalAlarmBean;
import com.lanvofen.android.ferace.entity.MedalBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.view.PullToRefreshLayout;
import com.lanvofen.android.ferace.view.pop.EasyPopup;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.List;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的勋章
 */

public class MyMedalActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "MyMedalActivity";
    private KonfettiView konfettiView;
    /**
     * 下拉刷新
     */
    private PullToRefreshLayout mPullToRefreshLayout;
    private GridView mGridView;
    private CommonAdapter<MedalBean> mAdapter;
    /**
     * Backing list of the grid adapter; it is never reassigned, only cleared and refilled, so the
     * adapter keeps seeing the current data.
     */
    private List<MedalBean> mList = new ArrayList<>();
    /**
     * Medal ids the device has earned, taken from myMedalList; used while parsing to set each
     * medal's earned flag.
     */
    private List<Integer> tempIdList = new ArrayList<>();
    private EasyPopup mBgDimPop;
    /**
     * Queue of earned medals whose reminder is pending, consumed from the front by medalAlarm.
     */
    private ArrayList<MedalAlarmBean> alarmList = new ArrayList<>();
    /**
     * Cleared by the first reminder shown, so the confetti plays at most once per activity
     * instance.
     */
    private boolean isAnim = true;
    /**
     * True while a reminder popup is open. Its dismiss listener shows the next queued reminder.
     */
    private boolean isAlarmShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_medal);
        initTitleBar(R.string.my_medal);
        // initView must run before initData, since the request callbacks use mPullToRefreshLayout
        // and mAdapter.
        initView();
        initData();
    }


    /**
     * 初始化控件
     */
    private void initView() {

        konfettiView = (KonfettiView) findViewById(R.id.konfettiView);
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_medal);
        mGridView = (GridView) findViewById(R.id.medal_gdview);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mAdapter = new CommonAdapter<MedalBean>(mContext, mList, R.layout.item_mymedal) {
            @Override
            public void convert(ViewHolder holder, final MedalBean item) {

                // nameDes[0] is used as the medal name and nameDes[1] as its description, chosen
                // for the current language.
                final String[] nameDes = item.getNameDesctionByLanguage(ContextUtil.getLanguageChar(getApplicationContext()));

                //勋章内容点击
                holder.getLinearLayout(R.id.medal_ll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        showMedalPopView(nameDes, item, false);
                    }
                });

                holder.getTextView(R.id.medal_tv).setText(nameDes[0]);
                // Earned medals load the obtain icon, others the notobtain one; a failed load
                // shows the default image.
                Glide.with(mContext).load(item.isChek() ? item.getObtain() : item.getNotobtain()).error(R.drawable.default_image_bg).into(holder.getImageView(R.id.medal_icon));
            }
        };
        mGridView.setAdapter(mAdapter);
    }

    /**
     * 弹出勋章详情弹窗
     */
    private void showMedalPopView(String[] nameDes, MedalBean item, final boolean isAlarm) {
        // A new popup is built on every call and replaces the reference in mBgDimPop; it closes on
        // an outside touch and dims the screen behind it by 0.4.
        mBgDimPop = new EasyPopup(mContext)
                .setContentView(R.layout.item_popwindown_mymedal)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimValue(0.4f)
                .createPopup();
        View popView = mBgDimPop.getContentView();
        TextView tv_name = (TextView) popView.findViewById(R.id.medal_tv);
        ImageView iv_icon = (ImageView) popView.findViewById(R.id.medal_icon);
        ImageView iv_eg = (ImageView) popView.findViewById(R.id.medal_encouragement);
        iv_eg.setImageResource(item.isChek() ? R.drawable.medal_encouragement_yes : R.drawable.medal_encouragement_no);

        tv_name.setText(nameDes[0]);
        Glide.with(mContext).load(item.isChek() ? item.getObtain() : item.getNotobtain()).error(R.drawable.default_image_bg).into(iv_icon);
        TextView tv_desc = (TextView) popView.findViewById(R.id.medal_des_tv);
        // A reminder popup shows the fixed success text instead of the medal's description.
        tv_desc.setText(isAlarm ? getString(R.string.medal_get_succ) : nameDes[1]);
        mBgDimPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Only reminder popups continue the queue; closing a popup opened by tapping a
                // grid item leaves alarmList untouched.
                if (isAlarm) {
                    isAlarmShowing = false;
                    medalAlarm();
                }
            }
        });
        // Set before showing, so a refresh that finishes while this popup is open does not start a
        // second reminder chain.
        if (isAlarm) isAlarmShowing = true;
        mBgDimPop.showAtAnchorView(mGridView, 0, 0);
    }

    /**
     * 获得勋章列表数据
     */
    private void initData() {

        // Without a bound device no request is made and the refresh indicator is stopped directly.
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;
        if (deviceBean != null) {
            NetWorkManager.getInstance().getMedalList(deviceBean.sn, new RequestCallback() {
                @Override
                public void onSuccess(Object obj) {

                    // Called first, so the indicator ends whatever the response holds.
                    mPullToRefreshLayout.refreshFinish(0);

                    //清空数据源,防止再次刷新重复添加数据
                    if (mList.size() > 0 || tempIdList.size() > 0) {
                        mList.clear();
                        tempIdList.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                    if (obj instanceof String) {

                        String data = (String) obj;
                        LogUtils.i(TAG, "data:" + data);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // optInt returns 0 for a missing retCode, so an absent code is handled
                            // like success.
                            int retcode = jsonObject.optInt("retCode");
                            if (retcode == 0) {
                                JSONObject jsonData = jsonObject.optJSONObject("data");
                                JSONArray jsonArray = jsonData.optJSONArray("medalTypeList");
                                JSONArray myMedlaArr = jsonData.optJSONArray("myMedalList");
                                // The pending queue is rebuilt from each response, so a refresh
                                // that arrives while a reminder is open discards the reminders not
                                // yet shown.
                                alarmList.clear();
                                int size = myMedlaArr.length();
                                if (size > 0) {
                                    for (int i = 0; i < size; i++) {
                                        JSONObject object = myMedlaArr.optJSONObject(i);
                                        int medalId = object.optInt("medalid");
                                        int remindstatus = object.optInt("remindstatus");
                                        // Example: entries {medalid 3, remindstatus 1, id "a"} and
                                        // {medalid 5, remindstatus 0} give tempIdList [3, 5] and
                                        // one queued reminder for medal 3 with record id "a";
                                        // medal types 3 and 5 are then both marked earned.
                                        if (remindstatus == 1) {
                                            MedalAlarmBean bean = new MedalAlarmBean();
                                            bean.id = object.optString("id");
                                            bean.medalid = medalId;
                                            alarmList.add(bean);
                                        }
                                        tempIdList.add(medalId);
                                    }
                                }
                                size = jsonArray.length();
                                for (int i = 0; i < size; i++) {
                                    // getJSONObject, getInt and getString throw JSONException when
                                    // a field is missing; the catch then ends parsing, keeps the
                                    // medals already added, and skips both the adapter refresh and
                                    // the reminders.
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    int id = json.getInt("id");
                                    String s = json.getString("icon");
                                    // The icon field is itself a JSON string holding the obtain
                                    // and notobtain image sources.
                                    JSONObject jsonIcon = new JSONObject(s);
                                    String createTime = json.getString("createTime");
                                    boolean isCheck = false;
                                    // A medal counts as earned when its type id appears among the
                                    // device's own medal ids.
                                    if (tempIdList.contains(id)) {
                                        isCheck = true;
                                    }
                                    MedalBean medalBean = new MedalBean();
                                    medalBean.setId(id);
                                    medalBean.setChek(isCheck);//是否获得
                                    medalBean.setCode(json.getString("code"));//勋章具体ID
                                    medalBean.setDesction(json.getString("desction"));//勋章描述
                                    medalBean.setCreateTime(createTime);
                                    medalBean.setName(json.getString("name"));//名称

                                    medalBean.setObtain(jsonIcon.getString("obtain"));
                                    medalBean.setNotobtain(jsonIcon.getString("notobtain"));
                                    medalBean.setI18nJson(json.optString("i18nJson"));
                                    mList.add(medalBean);
                                }
                                mAdapter.notifyDataSetChanged();
                                // The reminder chain starts only after mList is filled, because
                                // medalAlarm looks each medal up there. An open reminder popup
                                // continues the chain itself when it closes.
                                if (!isAlarmShowing) medalAlarm();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError serverError) {
                    mPullToRefreshLayout.refreshFinish(0);
                }
            });
        } else {
            mPullToRefreshLayout.refreshFinish(0);
        }
    }

    @Override
    public void onRefresh() {
        initData();
    }

    private void medalAlarm() {
        if (alarmList.size() > 0) {
            // The reminder is removed before the lookup, so it is taken at most once even when no
            // medal matches it.
            MedalAlarmBean bean = alarmList.remove(0);
            int size = mList.size();
            MedalBean item = null;
            // There is no break, so if several medals share the id, the last one is shown.
            for (int i = 0; i < size; i++) {
                MedalBean temp = mList.get(i);
                if (temp.getId() == bean.medalid) {
                    item = temp;
                }
            }
            // When no medal in mList matches, no popup opens and no dismissal calls medalAlarm
            // again; the rest of the queue stays until the next successful load rebuilds it.
            if (item != null) {
                final String[] nameDes = item.getNameDesctionByLanguage(ContextUtil.getLanguageChar(getApplicationContext()));
                showMedalPopView(nameDes, item, true);
                // The reminder record is reported to the server by its id right after the popup
                // opens; the result is ignored either way.
                NetWorkManager.getInstance().updateMedalStatus(bean.id,new RequestCallback(){
                    @Override
                    public void onSuccess(Object o) {

                    }

                    @Override
                    public void onFail(ServerError serverError) {

                    }
                });
                if (isAnim) {
                    isAnim = false;


                    // Particles fly in all directions at speed 1 to 5, live 2 seconds and fade
                    // out. They are emitted at 300 per second for 5 seconds from an area reaching
                    // 50 pixels beyond the view's left, right and bottom edges.
                    konfettiView.build()

                            .addColors(Color.parseColor("#ff008b"),Color.parseColor("#fbc50d"),Color.parseColor("#32aacf"))
                            .setDirection(0.0, 359.0)
                            .setSpeed(1f, 5f)
                            .setFadeOutEnabled(true)
                            .setTimeToLive(2 * 1000L)
                            .addShapes(Shape.RECT, Shape.CIRCLE)
                            .addSizes(new Size(12, 5f))
                            .setPosition(-50f, konfettiView.getWidth() + 50f, 0f, konfettiView.getHeight() + 50f)
                            .streamFor(300, 5000L);
                }
            }
        }
    }
}
