/*
 * Shows the latest calorie, distance, time, pace and sync time for the sport type stored under
 * type_key 3. onCreateView keeps the layout in the inherited mView, and onActivityCreated binds
 * the views from it. It then draws the first cached bean or, with an empty cache, calls initData
 * to query. Both result hooks feed setupView, which chooses between an empty-data display and the
 * bean's values, and the sync text and icon both call syncSportData.
 */
package com.lanvofen.android.ferace.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseHomeSpecialFragment;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.utils.ContextUtil;

public class SportIndoorRunFragment extends BaseHomeSpecialFragment implements View.OnClickListener {

    private TextView tvSyncTime; //同步时间
    private ImageView imSyncTime; //同步按钮
    private TextView tvDistanceUnit; //最近里程单位
    private TextView tvDistance; //最近里程
    private TextView tvCalorie; //最近卡路里
    private TextView tvCalorieUnit; //最近卡路里单位
    private TextView tvTime; //最近时间
    private TextView tvPace; //最近配速

    public static SportIndoorRunFragment newInstance() {
        SportIndoorRunFragment fragment = new SportIndoorRunFragment();
        Bundle arg = new Bundle();
        // Written into the arguments so the type id is restored with the fragment; it is read
        // elsewhere under the same key.
        arg.putInt("type_key", 3);
        fragment.setArguments(arg);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored for onActivityCreated, which runs later in the lifecycle and looks up all child
        // views through mView.
        mView = inflater.inflate(R.layout.fragment_special, null);
        return mView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tvSyncTime = (TextView) mView.findViewById(R.id.sync_time_tv);
        imSyncTime = (ImageView) mView.findViewById(R.id.sync_img_iv);
        tvSyncTime.setOnClickListener(this);
        imSyncTime.setOnClickListener(this);
        tvDistanceUnit = (TextView) mView.findViewById(R.id.distance_u_tv);
        tvDistance = (TextView) mView.findViewById(R.id.distance_tv);
        tvTime = (TextView) mView.findViewById(R.id.time_tv);
        tvCalorie = (TextView) mView.findViewById(R.id.calorie_tv);
        tvCalorieUnit = (TextView) mView.findViewById(R.id.calorie_u_tv);
        tvDistanceUnit.setText(getString(R.string.last_time_mileage_v, getTypeName()));
        tvPace = (TextView) mView.findViewById(R.id.pace_tv);

        // Cached data is drawn straight away; a query starts only when mBeans is empty.
        if (mBeans.isEmpty()){
            initData();
        }else {
            setupView(mBeans.get(0));
        }
    }


    private void setupView(HomeSpecialBean bean) {
        // Only attachment is checked here, since getString would fail on a detached fragment.
        if (!isAdded())return;
        String empty = getString(R.string.empty_data);
        // Without a bean or its info, calorie, distance, time and pace show the empty-data text
        // and the sync line shows it in place of a time.
        if(bean==null||bean.info==null){
            //没有数据
            tvCalorie.setText(empty);
            tvDistance.setText(empty);
            tvTime.setText(empty);
            tvPace.setText(empty);
            tvSyncTime.setText(getString(R.string.step_last_sync_time, empty, getTypeName()));
        }else {
            //显示数据
            try {
                int calorie = ContextUtil.toInt(bean.info.calorie);
                //千卡单位
                if (calorie < 1000) {
                    tvCalorie.setText(bean.info.calorie);
                    tvCalorieUnit.setText(R.string.cal);
                } else {
                    tvCalorie.setText(String.valueOf(calorie / 1000));
                    tvCalorieUnit.setText(R.string.kcal);
                }
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            //配速
            tvPace.setText(bean.info.averagePaceFormat);
            //距离
            tvDistance.setText(bean.info.distanceFormat);
            //时间
            tvTime.setText(bean.info.sportMinitFormat);
            //同步时间
            tvSyncTime.setText(getString(R.string.step_last_sync_time, TextUtils.isEmpty(bean.info.startTime) ? empty :bean.info.startTime, getTypeName()));
        }
    }



    @Override
    public void initData() {
        qrySportData();
    }

    @Override
    public void initDataSuccess() {
        // Relies on mBeans holding at least one bean, as index 0 is read directly.
        setupView(mBeans.get(0));
    }

    @Override
    public void initDataFail(String msg) {
        // Failure is shown the same way as missing data.
        setupView(null);
    }

    @Override
    public void onClick(View view) {
        // Both sync views map to one action; other ids do nothing.
        switch (view.getId()){
            case R.id.sync_img_iv:
            case R.id.sync_time_tv:
                syncSportData();
                break;
            default:
                break;
        }
    }
}
