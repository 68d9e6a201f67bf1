/*
 * Shows one plan's day-by-day schedule and lets the user join it. The plan id, name and
 * description arrive as intent extras. onCreate sets the title and description, sends
 * querySportPlanDetail, and only then builds the adapter over mList. The response callback appends
 * the parsed days to mList and notifies that adapter, so it depends on the reply arriving after
 * onCreate returns. The join button either asks the user to bind a device or sends saveMyPlan. On
 * success it opens the joined plan's details and closes this screen.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.PlanDetailsBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 计划详情
 */
public class PlanDetailsActivity extends BaseActivity {

    public ListView mPlanDetailsList;
    /**
     * Plan type id, sent as typeid in both the detail query and the join request.
     */
    public String id;
    /**
     * Used as the title bar text and passed on to the joined plan's screen.
     */
    public String name;
    /**
     * Shown only when non-empty; otherwise the layout's own text stays.
     */
    public String desction;
    public TextView mPlanDetailsTv;

    /**
     * Shared with the adapter and filled only by the detail query's callback.
     */
    public List<PlanDetailsBean> mList = new ArrayList<PlanDetailsBean>();
    public CommonAdapter<PlanDetailsBean> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_details);
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        desction = getIntent().getStringExtra("desction");
        initTitleBar(name);
        initView();
        initData();
        initAdapter();
    }

    private void initView() {
        mPlanDetailsList = (ListView) findViewById(R.id.plan_details_list);
        mPlanDetailsTv = (TextView) findViewById(R.id.plan_details_tv);
        if (!TextUtils.isEmpty(desction)) {
            mPlanDetailsTv.setText(desction);
        }
        findViewById(R.id.join_issued_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveMyPlan();
            }
        });

    }

    private void saveMyPlan() {
        // Joining needs a bound device, because its sn is part of the request. Without one, only
        // the bind dialog is shown.
        if (UserBean.getInstance().deviceBean == null) {
            showBindDialog();
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("typeid", id);
            params.put("userid", UserBean.getInstance().userid);
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            String time = TimeUtils.getTime();
            // begindate is the current time as returned by TimeUtils.getTime, converted with
            // dateTimeToDate.
            String stringStartTime = TimeUtils.dateTimeToDate(time);
            params.put("begindate", stringStartTime);
            NetWorkManager.getInstance().saveMyPlan(params, new RequestCallback() {
                @Override
                public void onSuccess(Object o) {
                    if (o instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) o);
                            String retCode = jo.optString("retCode");
                            String message = jo.optString("message");
                            // retCode "0" means the plan was joined, and data holds the id handed
                            // to MyPlanDetialsActivity. Code "11032" shows the join-failure
                            // dialog. Any other code, and any network failure, is ignored without
                            // feedback.
                            if ("0".equals(retCode)) {
                                String data = jo.optString("data");
                                ToastUtils.showLong(mContext, message);
                                Intent intent = new Intent(mContext, MyPlanDetialsActivity.class);
                                intent.putExtra("id", data);
                                intent.putExtra("name", name);
                                startActivity(intent);
                                // This screen finishes so that going back from the joined plan
                                // skips the plan description.
                                finish();
                            } else if ("11032".equals(retCode)) {
                                showIssuedDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError serverError) {

                }
            });
        }
    }


    /**
     * Single-button dialog. Every callback only dismisses it.
     */
    public void showIssuedDialog() {
        DialogUtil.showSingleMsgDialog(this, R.string.join_plan_fail, R.string.confirm,
                new DialogUtil.DialogClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositiveClickEd(Dialog dialog, String msg) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Two-button dialog. Only the positive choice opens AddDeviceActivity, and this screen stays
     * open underneath.
     */
    public void showBindDialog() {
        DialogUtil.showMsgDialog(this, R.string.unbound_device, R.string.go_bind,
                new DialogUtil.DialogClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        startActivity(new Intent(PlanDetailsActivity.this, AddDeviceActivity.class));
                    }

                    @Override
                    public void onPositiveClickEd(Dialog dialog, String msg) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
    }

    private void initAdapter() {
        mAdapter = new CommonAdapter<PlanDetailsBean>(mContext, mList, R.layout.item_plan_details) {
            @Override
            public void convert(ViewHolder helper, PlanDetailsBean item) {
                // The week label is formatted with weeknum and the day label with week.
                helper.setTextView(R.id.details_week_tv, getString(R.string.week, item.weeknum));
                helper.setTextView(R.id.details_day_tv, getString(R.string.day, item.week));
                helper.setTextView(R.id.details_name_tv, item.name);

                // The row's index in mList decides its decorations. The top connector line is
                // hidden on the first row and the bottom one on the last. The week icon and label
                // appear only on rows 0, 7, 14 and so on, so each block of seven rows shares one
                // week header.
                int index = mList.indexOf(item);
                helper.setVisibility(R.id.line_1, index == 0 ? View.INVISIBLE : View.VISIBLE);
                helper.setVisibility(R.id.details_iv, index % 7 == 0 ? View.VISIBLE : View.INVISIBLE);
                helper.setVisibility(R.id.details_week_tv, index % 7 == 0 ? View.VISIBLE : View.INVISIBLE);
                helper.setVisibility(R.id.line_2, index == mList.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            }
        };
        mPlanDetailsList.setAdapter(mAdapter);
    }

    private void initData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("typeid", id);
        // The app's package name is sent with the plan type id.
        params.put("appPackName", mContext.getPackageName());

        NetWorkManager.getInstance().querySportPlanDetail(params, new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                if (o instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) o);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            // The data field is parsed by Gson as a JSON array of plan days.
                            List<PlanDetailsBean> tempList = new Gson().fromJson(jo.optString("data"),
                                    new TypeToken<List<PlanDetailsBean>>() {
                                    }.getType());
                            Log.e(TAG, "onSuccess tempList:" + new Gson().toJson(tempList));
                            // A null or empty result adds nothing, but the adapter is still
                            // notified.
                            if (tempList != null && tempList.size() > 0) {
                                mList.addAll(tempList);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        // A malformed response is only printed, and the list stays as it was.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError serverError) {

            }
        });
    }

}
