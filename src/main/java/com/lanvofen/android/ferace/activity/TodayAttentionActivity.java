/*
 * Shows the subscription topics a user can pick, with a push on/off switch, and uploads the
 * choices when the screen closes. On create it loads every subscription type and fills mSubscribes
 * (the adapter's list) and mSubscribeHashMap with the same bean objects. Only then does it request
 * the user's own subscriptions, whose entries are matched by id and marked checked with their
 * value. Row taps, the push switch and city picker results change those beans and mPushSwitch in
 * memory only. saveSubscribe, run from onDestroy, sends the push status and the checked items as a
 * JSON array.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragmentActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.SubscribeBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TodayAttentionActivity extends BaseFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private final String TAG = TodayAttentionActivity.class.getSimpleName();

    /**
     * Only value 1 shows the open icon; any other value read from the server shows the closed
     * icon.
     */
    private final int STATUS_PUSH_OPEN = 1;//推送开关状态， 开
    private final int STATUS_PUSH_CLOSE = 0;//推送开关状态，关

    /**
     * Request code for the city picker; onActivityResult acts only on this code.
     */
    private final int REQUEST_CODE_CITY = 0;


    /**
     * Codes of the items whose value is a city chosen in the picker; a row tap can't toggle such
     * an item while its value is empty.
     */
    private final String  CODE_WEATHER = "weather";
    private final String  code_roadlimit = "roadLimit";

    private ImageView ivPushSwitch;
    private TextView tvPushTime;
    private ListView listView;

    private CommonAdapter<SubscribeBean> mAdapter;
    /**
     * Holds the same bean objects as mSubscribes, keyed by id, so an update found by id shows up
     * in the list. If two types share an id, the later one replaces the earlier here while both
     * stay in the list, and only the later is updated from the user's subscriptions.
     */
    private LinkedHashMap<String, SubscribeBean> mSubscribeHashMap = new LinkedHashMap<>();

    private List<SubscribeBean> mSubscribes = new ArrayList<>();
    /**
     * Kept as 0 or 1 locally and sent as the status parameter by saveSubscribe.
     */
    private int mPushSwitch = 0; //推送开关

    /**
     * Item whose city is being picked; set by showCity and read by onActivityResult.
     */
    private SubscribeBean mCurSubscribeBean;


    /**
     * One entry of the content JSON array, both parsed in queryMySubscribe and written by
     * saveSubscribe; id matches SubscribeBean.id and value holds that item's content, such as a
     * city.
     */
    class SubscribeContent {
        public String id;//关注类型Id
        public String value = "";//值
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_attention);
        initTitleBar(R.string.today_attention);

        findViewById(R.id.push_switch_layout).setOnClickListener(this);

        ivPushSwitch = findViewById(R.id.push_switch_iv);
        tvPushTime = findViewById(R.id.push_time_tv);
        listView = findViewById(R.id.listview);
        listView.setOnItemClickListener(this);

        // The adapter must exist before querySubscribeType, because its callback calls
        // notifyDataSetChanged on it.
        initAdapter();

        querySubscribeType();
    }

    private void initAdapter() {
        mAdapter = new CommonAdapter<SubscribeBean>(mContext, mSubscribes, R.layout.item_today_attention) {
            @Override
            public void convert(ViewHolder holder, final SubscribeBean item) {
                // Status 1 shows a checked box; 0 or any other value shows unchecked.
                holder.setImageView(R.id.status_iv, item.status == 1 ? R.drawable.expel_chkbox_on
                        : R.drawable.expel_chkbox_off);
                holder.setTextView(R.id.name_tv, item.name);
                holder.setTextView(R.id.value_tv, item.content);

                // City-based items show a city hint and an arrow, and tapping the value text opens
                // the picker for that item.
                if (CODE_WEATHER.equals(item.code)||code_roadlimit.equals(item.code)) {
                    holder.getTextView(R.id.value_tv).setHint(R.string.city);
                    holder.getImageView(R.id.arrow_iv).setVisibility(View.VISIBLE);

                    holder.getTextView(R.id.value_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCity(item);
                        }
                    });
                } else {
                    // Undo the city settings in case this row view last showed a city item;
                    // otherwise a plain item could open the picker.
                    holder.getTextView(R.id.value_tv).setHint(null);
                    holder.getTextView(R.id.value_tv).setOnClickListener(null);
                    holder.getImageView(R.id.arrow_iv).setVisibility(View.INVISIBLE);
                }


            }
        };
        listView.setAdapter(mAdapter);
    }

    /**
     * 打开城市选择页面，结果写入该关注项
     *
     * @param bean 要设置城市的关注项
     */
    private void showCity(SubscribeBean bean) {
        mCurSubscribeBean = bean;
        Intent intent = new Intent(mContext, CityPickerActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CITY);
    }


    private void querySubscribeType() {
        NetWorkManager.getInstance().querySubscribeType(new RequestCallback() {
            @Override
            public void onFail(ServerError serverError) {

            }

            @Override
            public void onSuccess(Object result) {
                // A failure or a null result leaves the list as it is; only a non-zero retCode
                // shows the server message.
                if (null != result) {
                    Log.i(TAG, "querySubscribeType: " + result.toString());

                    try {
                        // The result is read as a JSON string with retCode, message and data
                        // fields; a parse error is only printed.
                        JSONObject json = new JSONObject((String) result);
                        String retCode = json.optString("retCode");
                        String message = json.optString("message");

                        if ("0".equals(retCode)) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<SubscribeBean>>() {
                            }.getType();
                            List<SubscribeBean> list = gson.fromJson(json.optString("data"), type);
                            // An empty or missing data list keeps the old items and skips the user
                            // query.
                            if (null != list && !list.isEmpty()) {
                                // Both collections are cleared and refilled together so they keep
                                // holding the same beans.
                                mSubscribeHashMap.clear();
                                mSubscribes.clear();
                                for (SubscribeBean item : list) {
                                    mSubscribeHashMap.put(item.id, item);
                                    mSubscribes.add(item);
                                }

                                // Called after the map is filled, because its callback finds the
                                // beans by id in mSubscribeHashMap.
                                queryMySubscribe();//查询我的关注项

                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.showLong(mContext, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void queryMySubscribe() {
        // The sn parameter is sent only when a device is bound; userId is put even if it is null.
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;

        HashMap<String, String> params = new HashMap<>();
        params.put("userId", UserBean.getInstance().userid);
        if (null != deviceBean) {
            params.put("sn", deviceBean.sn);
        }

        NetWorkManager.getInstance().queryMySubscribe(params, new RequestCallback() {
            @Override
            public void onFail(ServerError serverError) {

            }

            @Override
            public void onSuccess(Object result) {
                if (null != result) {
                    Log.i(TAG, "queryMySubscribe: " + result.toString());

                    try {
                        JSONObject json = new JSONObject((String) result);
                        String retCode = json.optString("retCode");
                        String message = json.optString("message");

                        if ("0".equals(retCode)) {
                            String data = json.optString("data");
                            if (!TextUtils.isEmpty(data)) {
                                JSONObject dataJson = new JSONObject(data);

                                // A missing status counts as closed (0).
                                mPushSwitch = dataJson.optInt("status", STATUS_PUSH_CLOSE);//推送开关
                                ivPushSwitch.setImageResource(mPushSwitch == STATUS_PUSH_OPEN ? R.drawable.ic_open :
                                        R.drawable.ic_close);//显示打开或关闭图标
                                // content is a JSON array string of SubscribeContent entries; for
                                // example [{"id":"3","value":"X"}] marks the type with id 3 as
                                // checked with content X.
                                String content = dataJson.optString("content");

                                if (!TextUtils.isEmpty(content)) {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<List<SubscribeContent>>() {
                                    }.getType();
                                    List<SubscribeContent> list = gson.fromJson(content, type);
                                    if (null != list && !list.isEmpty()) {
                                        for (SubscribeContent item : list) {
                                            // Ids that match no loaded type are skipped, and types
                                            // not listed keep the status they had in the type
                                            // list.
                                            SubscribeBean bean = mSubscribeHashMap.get(item.id);
                                            if (null == bean) {
                                                continue;
                                            }
                                            bean.status = 1;
                                            bean.content = item.value;
                                        }

                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                        } else {
                            ToastUtils.showLong(mContext, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The push switch changes locally only; the new value is uploaded by saveSubscribe when
        // the screen is destroyed.
        switch (v.getId()) {
            case R.id.push_switch_layout:
                // Toggles between 0 and 1; any other value is left unchanged and shows the closed
                // icon.
                switch (mPushSwitch) {
                    case 0:
                        mPushSwitch = 1;
                        break;
                    case 1:
                        mPushSwitch = 0;
                        break;
                }
                ivPushSwitch.setImageResource(mPushSwitch == STATUS_PUSH_OPEN ? R.drawable.ic_open :
                        R.drawable.ic_close);//显示打开或关闭图标
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SubscribeBean bean = mSubscribes.get(position);
        // A city item without a chosen city can't be toggled; the user is asked to pick a city
        // first.
        if (TextUtils.isEmpty(bean.content) && (CODE_WEATHER.equals(bean.code) || code_roadlimit.equals(bean.code))) {
            ToastUtils.showLong(mContext, R.string.please_set_attention_city);
        } else {
            // Toggles between 0 and 1 only; other status values stay as they are.
            switch (bean.status) {
                case 0:
                    bean.status = 1;
                    break;
                case 1:
                    bean.status = 0;
                    break;
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the upload from the current in-memory state: userId, sn if a device is bound, status
     * from mPushSwitch, and content as the JSON array of checked items.
     */
    private void saveSubscribe() {
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;

        HashMap<String, String> params = new HashMap<>();
        params.put("userId", UserBean.getInstance().userid);
        if (null != deviceBean) {
            params.put("sn", deviceBean.sn);
        }
        params.put("status", String.valueOf(mPushSwitch));


        List<SubscribeContent> list = new ArrayList<>();
        // Only items with status 1 are sent; for example A (id 1, status 1, content X) and B
        // (status 0) give content [{"id":"1","value":"X"}]. Unchecked items keep their content
        // locally, but it is not sent.
        for (SubscribeBean item : mSubscribes) {
            if (item.status == 1) {
                SubscribeContent content = new SubscribeContent();
                content.id = item.id;
                content.value = item.content;
                list.add(content);
            }
        }

        Gson gson = new Gson();
        String content = gson.toJson(list);
        Log.i(TAG, "saveSubscribe: content = " + content);
        params.put("content", content);

        // The reply is only logged, and onFail does nothing.
        NetWorkManager.getInstance().updateMySubscribe(params, new RequestCallback() {
            @Override
            public void onFail(ServerError serverError) {

            }

            @Override
            public void onSuccess(Object result) {
                if (null != result) {
                    Log.i(TAG, "onSuccess: " + result.toString());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or missing data leaves the item unchanged. The chosen city is stored,
        // but the item's status is not changed, so it still needs a row tap to be checked.
        if (requestCode == REQUEST_CODE_CITY && resultCode == RESULT_OK && null != data) {
            mCurSubscribeBean.content = data.getStringExtra("city");
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Uploads the state as it stands when the screen is destroyed, covering every change made
        // here.
        saveSubscribe();//保存
        super.onDestroy();
    }
}
