/*
 * Shows a bound device's sport history as an expandable list of year-month groups, loaded page by
 * page from the server, with a sport-type picker overlay and a button that opens a statistics web
 * page. onCreate wires the views and adapters, then initData requests page mCurPage for the chosen
 * type. Its success callback turns each record into display text and files it under a localized
 * year-month in mGroups, the list the expandable adapter was built on. Scrolling to the end or
 * tapping the footer advances mCurPage and loads again, while picking a type starts over at page
 * 1. isLoading and mRequestId together keep one active request and drop replies from superseded
 * ones.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.HistoryRecordExpandableListAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.HistoryRecordBean;
import com.lanvofen.android.ferace.entity.HostoryRecordExpandableBean;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 历史记录
 */
public class HistoryRecordActivity extends BaseActivity implements AbsListView.OnScrollListener {
    /** 内容 */
    private List<HistoryRecordBean> mList = new ArrayList<HistoryRecordBean>();
    /** 运动类型 */
    private List<String> mTypeList = new ArrayList<String>();
    private CommonAdapter<String> mTypeAdapter;
    /**
     * Null means all types; otherwise it holds the picked type string, which is sent as the
     * request's "type" and as the statistics page's sportType.
     */
    private String mType;

    private ExpandableListView mExpandableListView;
    private HistoryRecordExpandableListAdapter mAdapter;

    /**
     * Parses each record's startTime, so the server text must match this pattern exactly.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatHm = new SimpleDateFormat("HH:mm");

    /**
     * Created lazily after the first non-empty result and added to the list only once.
     */
    private TextView tvFooter;
    /**
     * One-based page index; 1 means the next reply replaces the list instead of appending to it.
     */
    private int mCurPage = 1;
    /**
     * Stays null until a reply's "page" object parses; the footer and scroll handlers read
     * totalPage from it.
     */
    private PageBean mPageBean;
    private boolean isLoading = false;
    /**
     * Incremented for every request; each callback compares it with the id it captured to tell
     * whether it is still the latest.
     */
    private int mRequestId;

    /**
     * The same list instance is handed to the adapter, so it is changed in place and followed by
     * notifyDataSetChanged, never replaced.
     */
    private List<HostoryRecordExpandableBean> mGroups = new ArrayList<HostoryRecordExpandableBean>();

    private TextView tvTitle;
    private GridView typeGridView;
    /**
     * Overlay that holds the type grid; tapping its background hides it.
     */
    private View type_bg_rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_record);
        initTitleBar(R.string.all);

        typeGridView = (GridView) findViewById(R.id.type_lv);
        type_bg_rl = findViewById(R.id.type_bg_rl);
        type_bg_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type_bg_rl.setVisibility(View.GONE);
            }
        });

        // initMenu assigns tvTitle, which the type grid's click handler and jumpStatistics read
        // later.
        initMenu();

        mExpandableListView = (ExpandableListView) findViewById(R.id.expandablelistview);
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        mExpandableListView.setEmptyView(emptyView);
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setOnScrollListener(this);
        mAdapter = new HistoryRecordExpandableListAdapter(mContext, mGroups);
        mExpandableListView.setAdapter(mAdapter);

        initTypeAdapter();
        // First load: page 1 with mType still null, so all types.
        initData();
    }

    private void addFooterView() {
        if (tvFooter == null) {
            tvFooter = (TextView) getLayoutInflater().inflate(R.layout.layout_history_footer, null);
            tvFooter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This is a manual alternative to the scroll trigger. It is ignored on the
                    // last page and while a load is running.
                    if (mCurPage < mPageBean.totalPage && !isLoading) {
                        mCurPage++;
                        initData();
                    }
                }
            });
            mExpandableListView.addFooterView(tvFooter);
        }

        // The label is refreshed after every non-empty load, so it switches to the finished text
        // once the last page has arrived.
        if (mCurPage < mPageBean.totalPage) {
            tvFooter.setText(R.string.pushup_load_more);
        } else {
            tvFooter.setText(R.string.load_finish);
        }
    }

    private void initMenu() {
        tvTitle = (TextView) findViewById(R.id.title_tv);
        // The drawable under the title marks it as the toggle for the type overlay.
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.ic_menu_bottom));
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type_bg_rl.getVisibility() == View.VISIBLE) {
                    type_bg_rl.setVisibility(View.GONE);
                } else {
                    type_bg_rl.setVisibility(View.VISIBLE);
                }
            }
        });
        ImageView menu = (ImageView) findViewById(R.id.menu_iv);
        menu.setImageResource(R.mipmap.ic_btn_statistics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu.getLayoutParams();
        // Converts 10 dp to pixels for the current screen density before setting it as the right
        // margin.
        params.setMargins(0, 0, DensityUtil.dip2px(mContext, 10.0F), 0);
        menu.setLayoutParams(params);
        menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                jumpStatistics();
            }
        });
        menu.setVisibility(View.VISIBLE);
    }

    /**
     * Without a bound device it asks the user to bind one; otherwise it opens a web view whose
     * address carries the device sn, the sport type and the current time in milliseconds.
     */
    private void jumpStatistics() {
        if (UserBean.getInstance().deviceBean == null) {
            showBindDialog();
        } else {
            StringBuilder url = new StringBuilder();
            url.append("http://watch.example/watch4g");
            // The page path differs by language, chosen through ContextUtil.isZh.
            if (ContextUtil.isZh(this)) {
                url.append("/app/yidongsport/sport.html?sn=");
            } else {
                url.append("/en/app/yidongsport/sport.html?sn=");
            }
            // With no type picked, sportType falls back to "2", the value the grid labels as
            // running.
            url.append(UserBean.getInstance().deviceBean.sn).append("&sportType=").append(mType == null ? "2" : mType).append("&time=")
                    .append(System.currentTimeMillis());
            Intent intent = new Intent(mContext, WebViewActivity.class);
            // The title matches that fallback: the running label when mType is null, otherwise the
            // text the title bar is showing.
            intent.putExtra("title", mType == null ? getString(R.string.run) : tvTitle.getText());
            intent.putExtra("url", url.toString());
            startActivity(intent);
        }
    }

    // 未绑定设备弹窗
    public void showBindDialog() {
        // The positive button dismisses the dialog and opens AddDeviceActivity; the other buttons
        // only dismiss it.
        DialogUtil.showMsgDialog(this, R.string.unbound_device, R.string.go_bind, new DialogUtil.DialogClickListener() {

            @Override
            public void onPositiveClickEd(Dialog dialog, String str) {
                dialog.dismiss();
            }

            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                startActivity(new Intent(HistoryRecordActivity.this, AddDeviceActivity.class));
            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    private void initTypeAdapter() {
        // List order is grid order: "0" for all first, then 2, 4, 3, 1, 8 and 7; each value is
        // also the type string sent to the server.
        mTypeList.add("0");
        mTypeList.add(String.valueOf(2));
        mTypeList.add(String.valueOf(4));
        mTypeList.add(String.valueOf(3));
        mTypeList.add(String.valueOf(1));
        mTypeList.add(String.valueOf(8));
        mTypeList.add(String.valueOf(7));
        mTypeAdapter = new CommonAdapter<String>(mContext, mTypeList, R.layout.item_history_record_type) {

            @Override
            public void convert(final ViewHolder holder, final String item) {
                // The item string is parsed to an int only to choose the icon and label; the
                // original string is what gets stored in mType.
                final int type = ContextUtil.toInt(item);
                holder.getImageView(R.id.type_iv).setVisibility(View.VISIBLE);
                switch (type) {
                    case 0:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_all);
                        holder.setTextView(R.id.type_tv, R.string.all);
                        break;
                    case 2:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_run);
                        holder.setTextView(R.id.type_tv, R.string.run);
                        break;
                    case 3:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_innor_run);
                        holder.setTextView(R.id.type_tv, R.string.indoor_run);
                        break;
                    case 4:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_circle);
                        holder.setTextView(R.id.type_tv, R.string.cycling);
                        break;
                    case 1:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_hiking);
                        holder.setTextView(R.id.type_tv, R.string.hiking);
                        break;
                    case 7:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_mountaineer);
                        holder.setTextView(R.id.type_tv, R.string.climbing);
                        break;
                    case 8:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_swiming);
                        holder.setTextView(R.id.type_tv, R.string.swim);
                        break;
                }
                holder.getView(R.id.type_layout).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Choosing "all" clears mType, so the request sends no specific type.
                        if (type == 0) {
                            mType = null;
                        } else {
                            mType = item;
                        }
                        mCurPage = 1;
                        // Clearing isLoading lets initData start at once even if an older request
                        // is still pending; the id bump inside initData makes that older reply
                        // return early.
                        isLoading = false;
                        initData();
                        // The title bar copies the label just drawn for this cell, so it always
                        // matches the grid text.
                        tvTitle.setText(holder.getTextView(R.id.type_tv).getText());
                        type_bg_rl.setVisibility(View.GONE);
                    }
                });
            }
        };
        typeGridView.setAdapter(mTypeAdapter);

    }

    private void initData() {
        // Only one request runs at a time, except that a type change supersedes the running one,
        // and nothing loads without a bound device. Both callbacks clear isLoading, so a failed
        // request does not block later loads.
        if (UserBean.getInstance().deviceBean != null && !isLoading) {
            isLoading = true;
            // Captured by both callbacks; a later initData call increments mRequestId and makes
            // this id stale.
            final int requestId = ++mRequestId;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            // Null when all types are selected.
            params.put("type", mType);
            // Fixed page size of 20; mCurPage and totalPage count pages of this size.
            params.put("pageSize", "20");
            params.put("curPage", String.valueOf(mCurPage));
            DialogUtil.showProgress(this, R.string.loading);
            NetWorkManager.getInstance().qrySportHisData(params, new RequestCallback() {

                @Override
                public void onSuccess(Object object) {
                    // A superseded request returns here without closing the progress dialog or
                    // touching isLoading, since a newer request now owns both.
                    if (requestId != mRequestId) {
                        return;
                    }
                    DialogUtil.closeProgress();
                    isLoading = false;
                    if ((object instanceof String)) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            int retCode = jo.optInt("retCode", -1);
                            // Parsed before retCode is checked; if "page" is absent getString
                            // throws, the JSONException handler runs, and the lists stay as they
                            // were.
                            mPageBean = new Gson().fromJson(jo.getString("page"), PageBean.class);
                            if (retCode == 0) {
                                List<HistoryRecordBean> list = new Gson().fromJson(jo.optString("data"), new TypeToken<List<HistoryRecordBean>>() {
                                }.getType());
                                // Page 1 replaces the content, as after a type change; later pages
                                // append to the existing groups.
                                if (mCurPage == 1) {
                                    mList.clear();
                                    mGroups.clear();
                                }
                                if (list != null && !list.isEmpty()) {
                                    HostoryRecordExpandableBean hostoryRecordExpandableBean;
                                    boolean isExits;
                                    for (HistoryRecordBean item : list) {
                                        try {
                                            // A startTime that fails to parse skips only that
                                            // record; it is added to neither mList nor any group.
                                            Date date = format.parse(item.startTime);
                                            String dateTime = TimeUtils.localizedYearMonth(mContext, date);
                                            String dayTime = TimeUtils.timeTransformatDay(mContext, date);
                                            String time = formatHm.format(date);
                                            item.date = dateTime;
                                            item.day = dayTime;
                                            item.time = time;
                                            // The raw numbers are read before distance and
                                            // sportMinit are overwritten with display strings, so
                                            // later code must not parse these fields as raw values
                                            // again.
                                            int mileage = ContextUtil.toInt(item.distance);
                                            int minute = ContextUtil.toInt(item.sportMinit);
                                            item.distance = ContextUtil.getKm(mileage);
                                            item.sportMinit = TimeUtils.generateTimeS(minute);
                                            if (mileage > 0) {
                                                // Pace per 1000 units of distance: with mileage 5000
                                                // and minute 1800, 1800 / 5 = 360, giving 360 / 60 =
                                                // 6 and 360 % 60 = 0, so the two parts are 6 and 0.
                                                int minuteAverage = (int) (1.0F / ((float) mileage / 1000) * minute / 60.0F);
                                                int mSecondAverage = (int) (1.0F / ((float) mileage / 1000) * minute % 60.0F);
                                                // A very short distance gives a huge pace, so both
                                                // parts are capped for display at 999 and 99.
                                                if (minuteAverage > 999) {
                                                    minuteAverage = 999;
                                                    mSecondAverage = 99;
                                                }
                                                item.averagePace = getString(R.string.v_minute_v_second, String.valueOf(minuteAverage), String.valueOf(mSecondAverage));
                                            } else {
                                                // Zero or negative distance would divide by zero
                                                // above, so a fixed zero pace string is used
                                                // instead.
                                                item.averagePace = "0\'00\'\'";
                                            }
                                            mList.add(item);
                                            // Each record is filed under its localized year-month
                                            // text; a new group is created the first time that
                                            // text appears.
                                            if (mGroups.size() == 0) {
                                                hostoryRecordExpandableBean = new HostoryRecordExpandableBean();
                                                hostoryRecordExpandableBean.setYearMonth(dateTime);
                                                hostoryRecordExpandableBean.getHistoryBeanList().add(item);
                                                // The total adds the display distance parsed back to
                                                // a float, so it sums the values produced by
                                                // ContextUtil.getKm.
                                                hostoryRecordExpandableBean.addTotalKilometer(ContextUtil.toFloat(item.distance));
                                                mGroups.add(hostoryRecordExpandableBean);
                                            } else {
                                                isExits = false;
                                                // Linear search by text: groups keep the order in
                                                // which their months first arrive, and records keep
                                                // server order within a group.
                                                for (HostoryRecordExpandableBean bean : mGroups) {
                                                    if (bean.getYearMonth().equals(dateTime)) {
                                                        bean.getHistoryBeanList().add(item);
                                                        bean.addTotalKilometer(ContextUtil.toFloat(item.distance));
                                                        isExits = true;
                                                        break;
                                                    }
                                                }
                                                if (!isExits) {
                                                    hostoryRecordExpandableBean = new HostoryRecordExpandableBean();
                                                    hostoryRecordExpandableBean.setYearMonth(dateTime);
                                                    hostoryRecordExpandableBean.getHistoryBeanList().add(item);
                                                    hostoryRecordExpandableBean.addTotalKilometer(ContextUtil.toFloat(item.distance));
                                                    mGroups.add(hostoryRecordExpandableBean);
                                                }
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                                // Only the first group is opened; with no groups the empty view
                                // shows and no footer is added.
                                if (mGroups.size() > 0) {
                                    mExpandableListView.expandGroup(0);
                                    addFooterView();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError error) {
                    if (requestId != mRequestId) {
                        return;
                    }
                    isLoading = false;
                    DialogUtil.closeProgress();
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                // getCount includes the footer once it is added, so the footer row must be visible
                // when scrolling stops.
                if (view.getLastVisiblePosition() == view.getCount() - 1 && mPageBean != null && !isLoading) {
                    // Stops after totalPage; isLoading above keeps a second scroll from requesting
                    // the same page twice.
                    if (mCurPage < mPageBean.totalPage) {
                        mCurPage++;
                        initData();
                    }
                }
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                break;
            case SCROLL_STATE_FLING:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

}
