/*
 * Shows one training plan as a day-by-day list of sessions with status icons, together with
 * elapsed and total days and a distance progress bar, and lets the user abandon the plan. The plan
 * id, title and covered distance arrive as intent extras. initData fetches the plan and its detail
 * list, dates each detail from the plan's begin date, fills mList for the list adapter, then fills
 * the header through setupView. The menu button asks for confirmation; if a device is bound it
 * sends the give-up request and closes the screen when the server accepts it.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.MyPlanDetialsBean;
import com.lanvofen.android.ferace.entity.PlanBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的计划详情
 */
public class MyPlanDetialsActivity extends BaseActivity {
    public ListView myPlanDetailsList ;
    public CommonAdapter<MyPlanDetialsBean> mAdapter;
    public List<MyPlanDetialsBean> mList = new ArrayList<>();
    public Button menuBtn;
    public TextView mTotalDaysTv;
    public TextView mTotalDistanceTv;
    /**
     * Plan header from the server; null until initData succeeds, which giveUpPlan checks before
     * sending.
     */
    public PlanBean mBean;
    public ProgressBar mProgressBar;
    public String id;
    /**
     * Covered distance passed in as a string extra; null or empty is treated as zero.
     */
    public String sportmile;
    public final static String TRAINING= "1"; //训练日
    public final static String REST= "2"; //休息日

    /**
     * Compared with finishstatus; any other value falls through to the date-based icons.
     */
    public final static String COMPLETED = "1";//已完成

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_plan_detials);
        id = getIntent().getStringExtra("id");
        String name = getIntent().getStringExtra("name");
        sportmile = getIntent().getStringExtra("sportmile");
        initTitleBar(name);
        // Order matters: initAdapter attaches to the list view found in initView, and initData's
        // callback notifies the adapter.
        initView();
        initAdapter();
        initData();
    }

    private void initData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("myPlanId",id);
        NetWorkManager.getInstance().queryMyPlanDetail(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if(object instanceof String){
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if("0".equals(retCode)){
                            JSONObject json = new JSONObject(jo.optString("data"));
                             mBean = new Gson().fromJson(json.getString("myPlan"),PlanBean.class);
                            // detailList is read with optString, so an absent list leaves mList
                            // unchanged.
                            List<MyPlanDetialsBean> tempList = new Gson().fromJson(json.optString("detailList"), new TypeToken<List<MyPlanDetialsBean>>(){}.getType());

                            if(tempList != null && tempList.size() > 0){

                                if(!TextUtils.isEmpty(mBean.begindate)){

                                    // 第 i 项的日期为开始日期加 i+1 天
                                    for(int i=0;i<tempList.size();i++){
                                        MyPlanDetialsBean bean = tempList.get(i);
                                        // The conversion is repeated for each item; the resulting
                                        // beginTime is later parsed by the adapter with the
                                        // yyyy/MM/dd pattern.
                                        String time = TimeUtils.dateToSlashDate(mBean.begindate);

                                        String beginTime = TimeUtils.getDate(time,i+1);

                                        bean.beginTime  = beginTime;
                                    }

                                }

                                // addAll appends, so each call of initData adds to what is already
                                // listed.
                                mList.addAll(tempList);
                                mAdapter.notifyDataSetChanged();
                            }

                            if(mBean != null){
                                // setupView runs only after the list is filled and only when
                                // myPlan was parsed.
                                setupView();
                            }

                        }

                    }catch (Exception e){
                        // Any exception, including a number parse failure inside setupView, ends
                        // the handler here with no message to the user.
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFail(ServerError error) {

            }
        });
    }

    private void initAdapter() {
        mAdapter = new CommonAdapter<MyPlanDetialsBean>(mContext,mList,R.layout.item_my_plan_details) {
            @Override
            public void convert(ViewHolder holder, MyPlanDetialsBean item) {
                holder.setTextView(R.id.my_details_name_tv,item.detailname);
                holder.setTextView(R.id.my_details_week_tv,TimeUtils.getWeekByDateStr(mContext,item.beginTime));
                holder.setTextView(R.id.my_details_day_tv,TimeUtils.slashDateToSlashMonthDay(item.beginTime));
                holder.setTextView(R.id.my_details_tv, item.content);

                // A completed day always shows the done icon, whatever its date.
                if(!TextUtils.isEmpty(item.finishstatus) && item.finishstatus.equals(COMPLETED)){
                    holder.setImageView(R.id.my_details_iv,R.drawable.ic_complete);
                }else{
                    // Today and the item's date are both reduced to yyyy/MM/dd with no time part,
                    // so they are compared by whole day: a date before today is missed, a later
                    // one is not started, and today is in progress.
                    String time = TimeUtils.dateToSlashDate(TimeUtils.dateTimeToDate(TimeUtils.getTime()));
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                    Date persentTime = TimeUtils.string2Date(time,format);

                    Date beginTime = TimeUtils.string2Date(item.beginTime,format);

                    if(beginTime.before(persentTime)){
                        holder.setImageView(R.id.my_details_iv,R.drawable.ic_no_complete);
                    }else if(beginTime.after(persentTime)){
                        holder.setImageView(R.id.my_details_iv,R.drawable.ic_not_start);
                    }else{

                        holder.setImageView(R.id.my_details_iv,R.drawable.ic_processing);
                    }

                }
                // Rest days hide the icon with INVISIBLE, which keeps its space in the layout.
                if(REST.equals(item.type)){
                    holder.getImageView(R.id.my_details_iv).setVisibility(View.INVISIBLE);
                }else{
                    holder.getImageView(R.id.my_details_iv).setVisibility(View.VISIBLE);
                }

                // The row's position comes from indexOf on mList; the first row hides line_1 and
                // the last row hides line_2.
                int index = mList.indexOf(item);
                holder.setVisibility(R.id.line_1,index == 0? View.INVISIBLE: View.VISIBLE);
                holder.setVisibility(R.id.line_2,index == mList.size() - 1? View.INVISIBLE: View.VISIBLE);
            }
        };
        myPlanDetailsList.setAdapter(mAdapter);
    }

    /**
     * Formats both distances with exactly two decimals, e.g. 2.5 as 2.50.
     */
    DecimalFormat df = new DecimalFormat("0.00");

    private void initView() {
        menuBtn = (Button)findViewById(R.id.menu_btn);
        myPlanDetailsList = (ListView)findViewById(R.id.my_plan_details_list);
        menuBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showDorpDialog();
            }
        });

        menuBtn.setBackgroundResource(R.drawable.btn_delete_bg);
        menuBtn.setVisibility(View.VISIBLE);
        mTotalDistanceTv = (TextView)findViewById(R.id.total_distance_tv);
        mTotalDaysTv = (TextView)findViewById(R.id.total_days_tv);

        mProgressBar  = (ProgressBar)findViewById(R.id.progress);



    }

    private void setupView()  {

        // Elapsed days are computed from begindate when it is present and shown as 0 otherwise;
        // sportdays is the plan's total.
        if(!TextUtils.isEmpty(mBean.begindate)) {

            mTotalDaysTv.setText(getString(R.string.total_day,TimeUtils.calculateDays((mBean.begindate)),mBean.sportdays));
        }else{

            mTotalDaysTv.setText(getString(R.string.total_day, "0", mBean.sportdays));
        }

        // Both distances are divided by 1000 before display and comparison. Example: sportdistance
        // "10000" and sportmile "2500" give 10.00 and 2.50, and setView sets progress 25.
        float distance = Float.parseFloat(mBean.sportdistance) / 1000;

        if(!TextUtils.isEmpty(sportmile)){



            float mile = Float.parseFloat(sportmile) / 1000;

            mTotalDistanceTv.setText(getString(R.string.total_distance,df.format(mile),df.format(distance)));
            setView(mile, distance);
        }else{
            mTotalDistanceTv.setText(getString(R.string.total_distance,0,df.format(distance)));
            setView(0,distance);
        }

    }

    private void setView(float mile,float distance) {
        // A covered distance of zero or less gives 0; a covered distance at or beyond the target
        // gives 100, which also avoids dividing by a zero target.
        if(mile <= 0){
            setProgressBar(0);
        }else if(mile >= distance){
            setProgressBar(100);
        }
        else{
            // Truncated, not rounded: 2.59 of 10 gives 25.9, stored as 25.
            int progress = (int)((mile / distance) * 100);
            setProgressBar(progress);

        }
    }

    public void setProgressBar(int progress){
        mProgressBar.setProgress(progress);
    }

    public void showDorpDialog(){
        DialogUtil.showMsgDialog(this, R.string.drop_my_plan, R.string.confirm, new DialogUtil.DialogClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {

                // giveUpPlan runs before the dialog closes; its request is asynchronous, so the
                // dialog is dismissed without waiting for it.
                giveUpPlan();
                dialog.dismiss();

            }

            @Override
            public void onPositiveClickEd(Dialog dialog, String str) {
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    private void giveUpPlan() {
        // Nothing is sent until the plan detail has loaded.
        if(mBean == null){
            return;
        }
        // The request needs the bound device's sn, so without a bound device the user is offered
        // binding instead.
        if(UserBean.getInstance().deviceBean == null){

            showBindDialog();
        }else {
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", UserBean.getInstance().userid);
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            // The plan id comes from the loaded plan record, not from the intent extra used for
            // the detail query.
            params.put("myplanid", mBean.id);
            NetWorkManager.getInstance().giveUpPlan(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if(object instanceof String){
                        try{
                            JSONObject jo = new JSONObject((String) object);
                            String retCode = jo.optString("retCode");
                            String  message = jo.optString("message");
                            // Only a zero retCode shows the server's message and closes the
                            // screen; other codes and failures leave the screen open with no
                            // message.
                            if("0".equals(retCode)){

                                ToastUtils.showLong(mContext, message);
                                finish();
                            }
                        }catch (Exception e){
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


    public void showBindDialog(){
        DialogUtil.showMsgDialog(this, R.string.unbound_device, R.string.go_bind, new DialogUtil.DialogClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                // Dismisses first, then opens AddDeviceActivity on top of this screen.
                startActivity(new Intent(MyPlanDetialsActivity.this,AddDeviceActivity.class));
            }

            @Override
            public void onPositiveClickEd(Dialog dialog, String str) {
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }
}
