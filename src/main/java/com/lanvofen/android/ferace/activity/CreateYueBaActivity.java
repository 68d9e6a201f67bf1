/*
 * An Android screen that collects the fields for a new YueBa (head image, name, sport labels,
 * location, introduction) and sends them to the server to create it. On start it loads the
 * server's label list into mList, which later both feeds the label chooser and maps the chosen
 * names back to label ids. Each row opens another activity for a result, and onActivityResult
 * writes the returned values into the text views and the image, coordinate and path fields. The
 * create button checks the name and labels, uploads the head image first when there is a local one
 * and no stored url, then builds the request in createAppointment. A "0" retCode from that request
 * closes the screen with RESULT_OK.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.LabelListBean;
import com.lanvofen.android.ferace.entity.LocationInfo;
import com.lanvofen.android.ferace.entity.SportLabe;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.PathUtil;
import com.lanvofen.android.ferace.utils.PhotoPicker;
import com.lanvofen.android.ferace.utils.luban.Luban;
import com.lanvofen.android.ferace.utils.luban.OnCompressListener;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建约吧
 */
public class CreateYueBaActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 一秒
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Shows the picked head image, loaded with Glide straight from the picked file path rather
     * than the compressed copy.
     */
    private CircleImageView yuebaHead;
    private TextView tvYueBaName;
    private TextView tvSportLabel;
    private TextView tvActivityLocation;
    private TextView tvYueBaIntroduction;
    // 选择图片
    private static final int REQUEST_IMAGE = 1;
    // 修改名称
    private static final int REQUEST_NAME = 2;
    // 选择标签
    private static final int REQUEST_LABEL = 3;
    // 选择活动地点
    private static final int REQUEST_LOCATION = 4;
    // 选择约吧介绍
    private static final int REQUEST_INTRO = 5;

    /**
     * Time of the last create click that got past the debounce; rejected clicks do not update it,
     * so a burst of taps is measured from the first accepted one.
     */
    private long lastClickTime = 0;

    /**
     * Path of the compressed copy made by Luban for the current pick; it is deleted when a new
     * image is picked and again in onDestroy.
     */
    private String mLocImagePath;
    /**
     * Path of the picked head image. It is uploaded as is while no compressed copy exists, and it
     * is never deleted.
     */
    private String mPickedImagePath;
    /**
     * Uploaded photo url; it is cleared on every new pick, and while it is non-empty the create
     * button skips the upload and sends it as the photo url.
     */
    private String mImageUrl;
    /**
     * 经纬度
     */
    private double lat, lon ;
    /**
     * Labels from queryLabelList; it stays empty if that query fails, and then no names can be
     * offered or mapped to ids.
     */
    private List<LabelListBean> mList = new ArrayList<LabelListBean>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_yue_ba);

        initTitleBar(R.string.create_yue_ba);
        initView();

        // The label request is asynchronous, so mList may still be empty if the user opens the
        // label chooser or submits right away.
        queryLabelList();
    }

    private void initView() {
        yuebaHead = (CircleImageView) findViewById(R.id.yueba_head_iv);
        tvYueBaName = (TextView) findViewById(R.id.tv_yue_ba_name);
        tvSportLabel = (TextView) findViewById(R.id.sport_label_tv);
        tvActivityLocation = (TextView) findViewById(R.id.tv_activity_location);
        // Any failure while reading the cached city (for example a null location) is caught and
        // only leaves the location text empty.
        try {
            App app = (App) getApplicationContext();
            LocationInfo info = app.mLocationInfo;
            String city = info.city;
            if(!TextUtils.isEmpty(city)) {
                tvActivityLocation.setText(city);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        tvYueBaIntroduction = (TextView) findViewById(R.id.tv_yue_ba_introduction);
        findViewById(R.id.yueba_head_rl).setOnClickListener(this);
        findViewById(R.id.yue_ba_name_rl).setOnClickListener(this);
        findViewById(R.id.sport_label_rl).setOnClickListener(this);
        findViewById(R.id.activity_location_rl).setOnClickListener(this);
        findViewById(R.id.yue_ba_introduction_rl).setOnClickListener(this);
        findViewById(R.id.create_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.yueba_head_rl:
            // Asks the picker for one image, with the camera offered; the result comes back under
            // REQUEST_IMAGE as a "select_result" list.
            PhotoPicker.create().showCamera(true).single().start(this, REQUEST_IMAGE);
            break;
        case R.id.yue_ba_name_rl: {
            Intent intent = new Intent(mContext, InfoEditActivity.class);
            intent.putExtra("_title", getString(R.string.yue_ba_name));
            intent.putExtra("_value", tvYueBaName.getText().toString());
            intent.putExtra("_hint", getString(R.string.entry_yue_ba_name));
            intent.putExtra("_length", 20); // 名称的长度为20
            startActivityForResult(intent, REQUEST_NAME);
        }
            break;
        case R.id.sport_label_rl: {
            ArrayList<String> datas = new ArrayList<String>();
            for (LabelListBean item : mList) {
                datas.add(item.name);
            }
            Intent intent = new Intent(mContext,InfoChooseActivity.class);
            intent.putExtra("_title", getString(R.string.sport_label));
            intent.putExtra("_mode", 1);
            //当前最多支持3个标签
            intent.putExtra("_max_choose", 3);
            intent.putExtra("_data", datas);
            String labels = tvSportLabel.getText().toString();
            if (!TextUtils.isEmpty(labels)) {
                ArrayList<String> selects = new ArrayList<>();
                // The current text is turned back into a list for "default_list": "Run,Swim" gives
                // ["Run", "Swim"], and "Run" gives ["Run"].
                if (labels.contains(",")) {
                    String[] strings = labels.split(",");
                    selects.addAll(Arrays.asList(strings));
                } else {
                    selects.add(labels);
                }
                intent.putExtra("default_list",selects);
            }
            startActivityForResult(intent, REQUEST_LABEL);
        }
            break;
        case R.id.activity_location_rl: {
            Intent intent = new Intent(mContext, LocationMapActivity.class);
            String address = tvActivityLocation.getText().toString();
            if (!TextUtils.isEmpty(address)) {
                // Coordinates are passed only when the address text is non-empty; with no chosen
                // location lat and lon still hold their default of 0.
                intent.putExtra("lat", lat); // 默认定位坐标
                intent.putExtra("lon", lon);
            }
            startActivityForResult(intent, REQUEST_LOCATION);
        }
            break;
        case R.id.yue_ba_introduction_rl: {
            Intent intent = new Intent(mContext, InfoEditActivity.class);
            intent.putExtra("_title", getString(R.string.yue_ba_intro));
            intent.putExtra("_value", tvYueBaIntroduction.getText().toString());
            intent.putExtra("_hint", getString(R.string.entry_yue_ba_introduction));
            intent.putExtra("_length", 100); // 长度为100
            startActivityForResult(intent, REQUEST_INTRO);
        }
            break;
        case R.id.create_btn: {
            // 防止重复调用接口
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Example: an accepted click at 5000 ms sets lastClickTime; a click at 5600 ms gives
            // 600, which is not above 1000, so it returns; one at 6200 ms gives 1200 and goes
            // through. The check runs before validation, so a click that fails validation still
            // starts the window.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
            } else {
                return;
            }

            String name = tvYueBaName.getText().toString();
            String label = tvSportLabel.getText().toString();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showLong(mContext, R.string.name_cant_empty2);
                break;
            }
            if (TextUtils.isEmpty(label)) {
                ToastUtils.showLong(mContext, R.string.label_cant_empty);
                break;
            }
            // Prefers the compressed copy and falls back to the picked file while compression is
            // still running or after it has failed.
            String locPath = TextUtils.isEmpty(mLocImagePath) ? mPickedImagePath : mLocImagePath;
            // 有本地头像且尚无上传地址时，先上传头像，上传成功后再创建
            if (!TextUtils.isEmpty(mImageUrl) || TextUtils.isEmpty(locPath)) {
                createAppointment(mImageUrl);
            } else {
                uploadFile(locPath);
            }
        }
            break;
        }
    }
    
    /**
     * Sends an empty parameter map; the response string is JSON with retCode, message and a data
     * array of labels.
     */
    private void queryLabelList() {
        HashMap<String, String> params = new HashMap<String, String>();
        NetWorkManager.getInstance().queryLabelList(params, new RequestCallback() {

            @Override
            public void onSuccess(Object object) {
                if (object != null) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");
                        // 查询成功
                        if ("0".equals(retCode)) {
                            Gson gson = new Gson();
                            String data = jo.optString("data");
                            List<LabelListBean> tempList = gson.fromJson(data, new TypeToken<List<LabelListBean>>() {
                            }.getType());
                            // A null or empty data list leaves any earlier mList as it was rather
                            // than clearing it; a failed request is ignored without a message.
                            if (tempList != null && tempList.size() > 0) {
                                mList.clear();
                                mList.addAll(tempList);
                            }
                        } else {
                            ToastUtils.showLong(mContext, message);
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

    private void createAppointment(String path) {
        HashMap<String, String> params = new HashMap<String, String>();
        // All fields are read from the views at call time, so the request reflects what is on
        // screen after the upload finishes.
        params.put("appointment.userid", UserBean.getInstance().userid);
        params.put("appointment.name", tvYueBaName.getText().toString());
        // The photo url parameter is left out entirely rather than sent empty when there is no
        // image.
        if(!TextUtils.isEmpty(path)){
            params.put("appointment.photourl", path);
        }
        params.put("appointment.apppackname", mContext.getPackageName()); // 值为app的包名
        //选择的标签
        String labels = tvSportLabel.getText().toString();
        List<SportLabe> sportLabes = new ArrayList<SportLabe>();
        if (!TextUtils.isEmpty(labels)) {
            ArrayList<String> selects = new ArrayList<>();
            if (labels.contains(",")) {
                String[] strings = labels.split(",");
                selects.addAll(Arrays.asList(strings));
            } else {
                selects.add(labels);
            }
            
            // Each chosen name is matched against every entry in mList. Example: "Run,Swim" with
            // mList holding only {id 7, name Run} yields [SportLabe(7)], and Swim is dropped; two
            // entries with the same name would both be added.
            for (int i = 0 ; i < selects.size() ; ++i) {
                final String labelName = selects.get(i);
                
                for (LabelListBean item : mList) {
                    if (labelName.equals(item.name)) {
                        sportLabes.add(new SportLabe(item.id));
                    }
                }
            }
        }
        // Coordinates are sent as text, such as "0.0" when no location was picked, or "-1.0" when
        // the map screen returned no coordinate extras.
        params.put("appointment.activitylat", String.valueOf(lat));
        params.put("appointment.activitylon", String.valueOf(lon));
        params.put("appointment.activityaddr", tvActivityLocation.getText().toString());
        params.put("appointment.desction", tvYueBaIntroduction.getText().toString());
        
        // The matched label ids go as one Gson JSON array string, which is "[]" when nothing
        // matched.
        params.put("lablejsonarr", new Gson().toJson(sportLabes));
        
        NetWorkManager.getInstance().createAppointment(params, new RequestCallback() {

            @Override
            public void onSuccess(Object object) {
                if (object != null) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");
                        // 创建成功
                        if ("0".equals(retCode)) {
                            ToastUtils.showLong(mContext, R.string.create_succeed);
                            // RESULT_OK tells the calling screen that a new appointment now
                            // exists.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // A non-"0" retCode shows the server's message; a response that is not
                            // valid JSON is only logged, with no message.
                            ToastUtils.showLong(mContext, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {
                ToastUtils.showLong(mContext, R.string.send_fail);
            }
        });
    }

    /**
     * Uploads the head image (the compressed copy when available) and, on a "0" retCode, creates
     * the appointment with the returned url as the photo address.
     */
    private void uploadFile(String locPath) {
        // The upload call takes the file path and the current user's id; its first argument is
        // passed as is.
        NetWorkManager.getInstance().upload("p_appPic", locPath, UserBean.getInstance().userid,
                new RequestCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        DialogUtil.closeProgress();

                        // Only a String result is parsed; any other result type ends the flow
                        // without a message.
                        if (result instanceof String) {
                            String data = (String) result;
                            try {
                                JSONObject jo = new JSONObject(data);
                                String retCode = jo.optString("retCode");
                                // 上传成功
                                if ("0".equals(retCode)) {
                                    // 返回的url只是相对路径，浏览时再接上固定的Host地址
                                    String url = jo.optString("url");
                                    createAppointment(url);
                                } else {
                                    ToastUtils.showLong(mContext, R.string.send_fail);
                                    DialogUtil.closeProgress();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFail(ServerError error) {
                        DialogUtil.closeProgress();
                        ToastUtils.showLong(mContext, R.string.send_fail);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so every field keeps its previous value.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE) {
                ArrayList<String> images = data.getStringArrayListExtra("select_result");
                if(images==null || images.isEmpty()) {
                    return;
                }
                
                //删除旧图片
                PathUtil.deleteFile(mLocImagePath);
                mLocImagePath = null;
                //清空原来上传成功的地址，下次提交时需要重新上传一次照片文件
                mImageUrl = null;
                
                final String imagePath = images.get(0); 
                // Recorded before compression starts so the callback can tell whether it still
                // belongs to the latest pick.
                mPickedImagePath = imagePath;
                Glide.with(mContext).load(imagePath).into(yuebaHead);
                
                // Compression runs asynchronously. mLocImagePath is set only when it succeeds
                // for the latest pick, and onError leaves it empty so the picked file is used.
                Luban.get(this)
                    .load(imagePath)
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onSuccess(File file) {
                            final String localTmpPath = file.getAbsolutePath();
                            Log.d(TAG, "Luban_onSuccess");
                            
                            // Example: pick A, then B before A finishes compressing; A's callback
                            // sees mPickedImagePath equal to B, so A's copy is deleted and
                            // mLocImagePath is left for B's callback to set.
                            if (imagePath.equals(mPickedImagePath)) {
                                mLocImagePath = localTmpPath;
                            } else {
                                PathUtil.deleteFile(localTmpPath);
                            }
                        }
                        @Override
                        public void onStart() {
                            Log.d(TAG, "Luban_onStart");
                        }
                        @Override
                        public void onError(Throwable e) {
                            Log.d(TAG, "Luban_onError");
                        }
                }).launch();
            } else if (requestCode == REQUEST_NAME) {
                String value = data.getStringExtra("_result");
                tvYueBaName.setText(value);
            } else if (requestCode == REQUEST_LABEL) {
                // The chosen names are joined with commas, such as ["Run", "Swim"] giving
                // "Run,Swim", which is the format the label click and createAppointment split
                // again.
                ArrayList<String> lables = data.getStringArrayListExtra("_result");
                // Clearing first means an empty result list leaves the label text blank, which
                // then fails the label check on submit.
                tvSportLabel.setText(null);
                for (int i = 0; i < lables.size(); i++) {
                    if (i == 0) {
                        tvSportLabel.setText(lables.get(i));
                    } else {
                        tvSportLabel.append("," + lables.get(i));
                    }
                }

            } else if (requestCode == REQUEST_LOCATION) {
                // Here data is checked for null; the name, label and intro results read it without
                // a check.
                if (data != null) {
                    // Missing extras give -1 for lat and lon, and those values are sent unchanged
                    // on submit.
                    lat = data.getDoubleExtra("lat", -1d);
                    lon = data.getDoubleExtra("lon", -1d);
                    String address = data.getStringExtra("address");
                    tvActivityLocation.setText(address);
                }
            } else if (requestCode == REQUEST_INTRO) {
                String value = data.getStringExtra("_result");
                tvYueBaIntroduction.setText(value);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        //关闭当前界面之后，把本地压缩图片删除以节省空间
        PathUtil.deleteFile(mLocImagePath);
    }
}
