/*
 * Shows and edits the signed-in user's profile (number, nickname, age, sex, height, weight, avatar
 * and interest labels), reading every value from the UserBean singleton. Each row opens an editor
 * screen with startActivityForResult. onActivityResult mostly updates the view first, then calls
 * saveUserInfo with the matching request code, which posts one field plus the user id and package
 * name. On success the same code picks which UserBean field takes the new value and the bean is
 * cached; on failure setupView repaints everything from UserBean. Avatars are compressed with
 * Luban and uploaded by uploadFile before saveUserInfo stores the returned url, and label names
 * are turned into ids using the list that queryLabelList fetches at start.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.LabelListBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.UserDetailBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ConfigurationData;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.PhotoPicker;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.utils.UserTempData;
import com.lanvofen.android.ferace.utils.luban.Luban;
import com.lanvofen.android.ferace.utils.luban.OnCompressListener;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.lanvofen.commcenter.utils.downloadutil.PathUtil;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener and onClick dispatches on view id, so a row reacts only
 * if initView registered this listener on it.
 */
public class PersonalDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each request code both tags a startActivityForResult call and is passed as the flag to
     * saveUserInfo. Its two switches choose the request parameter and the UserBean field by these
     * same values, so a new editable field needs a code here and a case in both switches.
     */
    private static final int REQUEST_IMAGE = 0X01;
    private static final int REQUEST_NAME = 0X02;
    private static final int REQUEST_AGE = 0X03;
    private static final int REQUEST_SEX = 0X04;
    private static final int REQUEST_HEIGHT = 0X05;
    private static final int REQUEST_WEIGHT = 0X06;
    private static final int REQUEST_LABEL = 0X07;

    private CircleImageView userHead;
    private TextView userNumber;
    private TextView nickName;
    private TextView tvAge;
    private TextView tvSex;
    private TextView tvHeight;
    private TextView tvWeight;
    private TextView tvHobby;
    /**
     * Raw "isShow" intent extra; only the string "1" makes the exit button row visible, and null
     * or any other value hides it.
     */
    private String isShow;

    /**
     * Path of the last compressed avatar file. It is deleted before a newly picked image is
     * handled, so this screen tracks at most one compressed copy at a time.
     */
    private String mLocImagePath;
    private LinearLayout mExitBtnLayout;
    /**
     * Label definitions from the server. Both the label picker and the name-to-id mapping in
     * saveUserInfo read this list, so until queryLabelList succeeds the picker gets no choices and
     * no label ids can be found.
     */
    private List<LabelListBean> mList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_details);
        initTitleBar(R.string.personal_details);
        // isShow must be read before initView, which uses it to set the exit row's visibility.
        isShow = getIntent().getStringExtra("isShow");
        Log.e(TAG, "onCreate isShow:" + isShow);
        initView();
        setupView();
        // The label query runs after the views are filled; its result only feeds mList and changes
        // nothing on screen.
        queryLabelList();
    }

    private void initView() {
        userHead = (CircleImageView) findViewById(R.id.device_head_iv);
        userNumber = (TextView) findViewById(R.id.tv_user_number);
        nickName = (TextView) findViewById(R.id.tv_nick_name1);
        tvAge = (TextView) findViewById(R.id.tv_age);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        tvHeight = (TextView) findViewById(R.id.tv_height);
        tvWeight = (TextView) findViewById(R.id.tv_weight);
        tvHobby = (TextView) findViewById(R.id.tv_hobby);
        mExitBtnLayout = (LinearLayout) findViewById(R.id.exit_btn_layout);
        findViewById(R.id.update_password_rl).setOnClickListener(this);
        findViewById(R.id.device_head_iv).setOnClickListener(this);
        findViewById(R.id.nick_name_rl).setOnClickListener(this);
        findViewById(R.id.age_rl).setOnClickListener(this);
        findViewById(R.id.sex_rl).setOnClickListener(this);
        findViewById(R.id.height_rl).setOnClickListener(this);
        findViewById(R.id.weight_rl).setOnClickListener(this);
        findViewById(R.id.hobby_rl).setOnClickListener(this);
        findViewById(R.id.exit_btn).setOnClickListener(this);
        // When the stored "_is_pwd_login" flag is true the change-password row is hidden; the
        // default false keeps it visible.
        if (SPUtils.getBooleanValue(mContext, "_is_pwd_login", false)) {
            findViewById(R.id.update_password_rl).setVisibility(View.GONE);
        }
        if ("1".equals(isShow)) {
            mExitBtnLayout.setVisibility(View.VISIBLE);
        } else {
            mExitBtnLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every row from the UserBean singleton. It is also the rollback used when a save fails,
     * so it must read only UserBean and never the views.
     */
    private void setupView() {
        // The mobile number is shown when it is present, otherwise the email.
        userNumber.setText(TextUtils.isEmpty(UserBean.getInstance().mobileNo) ? UserBean.getInstance().email : UserBean.getInstance().mobileNo);
        nickName.setText(UserBean.getInstance().userName);
        if (!TextUtils.isEmpty(UserBean.getInstance().birthday)) {
            // Age is the difference of the two year values as parsed by ContextUtil.toInt; a
            // current year 34 above the birth year shows 34. A difference of 200 or more, or an
            // empty birthday, leaves the age text unchanged.
            String sTime = TimeUtils.yyyy_MM_dd2yyyy(UserBean.getInstance().birthday);
            String cTime = TimeUtils.getCurYear();
            int age = ContextUtil.toInt(cTime) - ContextUtil.toInt(sTime);
            if (age < 200) {
                tvAge.setText(String.valueOf(age));
            }
        }
        // If the photo url fails to load, Glide shows the default avatar.
        Glide.with(mContext).load(UserBean.getInstance().photoUrl).error(R.drawable.ic_default_avatar).into(userHead);
        // Sex "1" shows the male string; any other value, including null, shows the other string.
        tvSex.setText("1".equals(UserBean.getInstance().sex) ? R.string.male : R.string.fowle);
        tvHeight.setText(UserBean.getInstance().height);
        tvWeight.setText(UserBean.getInstance().weight);
        tvHobby.setText(getHobby(UserBean.getInstance().interestList));
    }

    /**
     * Turns stored interest indexes into a comma-joined string of entries from the hobby_type
     * array. Indexes below 6 are used directly and indexes of 6 and above are shifted down by 5,
     * so ["1","8"] gives hobbys[1] + "," + hobbys[3]. A null list returns null, which setText
     * shows as empty text, and an empty list gives "".
     */
    private String getHobby(List<String> list) {
        if (list == null) {
            return null;
        }
        String[] hobbys = getResources().getStringArray(R.array.hobby_type);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            int index = ContextUtil.toInt(list.get(i));
            Log.e(TAG, "getHobby index:" + index);
            if (i == 0) {
                if (index >= 6) {
                    sb.append(hobbys[index - 5]);
                } else {
                    sb.append(hobbys[index]);
                }
            } else {
                sb.append(",");
                if (index >= 6) {
                    if (index < 11) {
                        sb.append(hobbys[index - 5]);
                    }
                } else {
                    sb.append(hobbys[index]);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Fetches the label definitions for this app's package name; the callback only updates mList.
     */
    private void queryLabelList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("apppackname", mContext.getPackageName());
        NetWorkManager.getInstance().getLabelTypes(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if(object != null) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");
                        if ("0".equals(retCode)) {
                            // On retCode "0" the "data" array is parsed into LabelListBean items.
                            // A missing or empty array leaves the previous mList untouched, and
                            // any other retCode shows the server's message.
                            List<LabelListBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<LabelListBean>>() {
                            }.getType());
                            if(tempList != null && tempList.size() > 0){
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
            // A failed request is ignored, so mList keeps whatever it held before.
            @Override
            public void onFail(ServerError error) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_password_rl: {
                Intent intent = new Intent(mContext, SetOrUpdatePasswordActivity.class);
                intent.putExtra("registPwdOrUpdatePwd", 2);
                startActivity(intent);
                break;
            }
            case R.id.device_head_iv:
                // Opens the picker for a single image with the camera allowed; the result comes
                // back under REQUEST_IMAGE.
                PhotoPicker.create().showCamera(true).single().start(this, REQUEST_IMAGE);
                break;
            case R.id.nick_name_rl: {
                Intent intent = new Intent(mContext, InfoEditActivity.class);
                intent.putExtra("_title", getString(R.string.nick_name1));
                // The current text is passed as "_value" so the editor starts with what is shown.
                intent.putExtra("_value", nickName.getText().toString());
                intent.putExtra("_hint", getString(R.string.entry_nickname));
                // "_length" caps the input: 20 for the nickname, and 3 for age, height and weight.
                intent.putExtra("_length", 20);
                startActivityForResult(intent, REQUEST_NAME);
                break;
            }
            case R.id.user_number_rl:
                startActivity(new Intent(mContext,QrCodeActivity.class));
                break;
            case R.id.age_rl: {
                Intent intent = new Intent(mContext, InfoEditActivity.class);
                intent.putExtra("_title", getString(R.string.age));
                intent.putExtra("_value", tvAge.getText().toString());
                intent.putExtra("_hint", getString(R.string.entry_age));
                intent.putExtra("_length", 3);
                startActivityForResult(intent, REQUEST_AGE);
                break;
            }
            case R.id.sex_rl: {
                // The sex chooser gets no "_length"; it returns a radio button id instead of text.
                Intent intent = new Intent(mContext, InfoChooseSexActivity.class);
                intent.putExtra("_title", getString(R.string.sex));
                intent.putExtra("_value", tvSex.getText().toString());
                intent.putExtra("_hint", getString(R.string.entry_sex));
                startActivityForResult(intent, REQUEST_SEX);
                break;
            }
            case R.id.height_rl: {
                Intent intent = new Intent(mContext, InfoEditActivity.class);
                intent.putExtra("_title", getString(R.string.height));
                intent.putExtra("_value", tvHeight.getText().toString());
                intent.putExtra("_hint", getString(R.string.entry_height));
                intent.putExtra("_length", 3);
                startActivityForResult(intent, REQUEST_HEIGHT);
                break;
            }
            case R.id.weight_rl: {
                Intent intent = new Intent(mContext, InfoEditActivity.class);
                intent.putExtra("_title", getString(R.string.weight));
                intent.putExtra("_value", tvWeight.getText().toString());
                intent.putExtra("_hint", getString(R.string.entry_weight));
                intent.putExtra("_length", 3);
                startActivityForResult(intent, REQUEST_WEIGHT);
                break;
            }
            case R.id.hobby_rl: {
                // The picker choices are label names in the device's language, built from mList in
                // order. saveUserInfo uses the same getLabelinternational lookup to map chosen
                // names back to ids, so both must use the same language.
                ArrayList<String> datas = new ArrayList<>();
                for(LabelListBean item : mList){
                    datas.add(item.getLabelinternational(ContextUtil.getLanguageChar(getApplicationContext())));
                }
                Intent intent = new Intent(mContext, InfoChooseActivity.class);
                intent.putExtra("_title", getString(R.string.sport_label));
                intent.putExtra("_mode", 1);
                intent.putExtra("_max_choose", 3);
                intent.putExtra("_data", datas);
                // The labels now shown are split on commas and passed as "default_list" so they
                // start selected; "A,B" gives ["A","B"]. With no text the extra is left out.
                String labels = tvHobby.getText().toString();
                if (!TextUtils.isEmpty(labels)) {
                    ArrayList<String> selects = new ArrayList<>();
                    if (labels.contains(",")) {
                        String[] strings = labels.split(",");
                        selects.addAll(Arrays.asList(strings));
                    } else {
                        selects.add(labels);
                    }
                    intent.putExtra("default_list", selects);
                }
                startActivityForResult(intent, REQUEST_LABEL);
                break;
            }
            case R.id.exit_btn:
                logout();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor changes nothing, because every branch below requires RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE) {
                if (data != null) {
                    // The picker returns paths under "select_result"; only the first path is used.
                    final ArrayList<String> images = data.getStringArrayListExtra("select_result");
                    if (images != null && !images.isEmpty()) {
                        // The previous compressed file is removed before a new one is made.
                        PathUtil.deleteFile(mLocImagePath);
                        final String imagePath = images.get(0);
                        // The picked image is shown at once. If compression fails, the saved
                        // avatar is shown again.
                        Glide.with(mContext).load(imagePath).into(userHead);
                        // The image is compressed first, and only the compressed file is uploaded.
                        Luban.get(this)
                                .load(imagePath)
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {
                                    		Log.d (TAG, "Luban_onStart");
                                    }

                                    @Override
                                    public void onSuccess(File file) {
                                        final String localTmpPath = file.getAbsolutePath();
                                        Log.d (TAG, "Luban_onSuccess");
                                        // The compressed file's path is kept in mLocImagePath so
                                        // the next pick can delete it, and only that compressed
                                        // file is uploaded.
                                        mLocImagePath = localTmpPath;
                                        uploadFile(mLocImagePath);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.d (TAG, "Luban_onError");
                                        ToastUtils.showLong(mContext, R.string.send_fail);
                                        Glide.with(mContext).load(UserBean.getInstance().photoUrl).error(R.drawable.ic_default_avatar).into(userHead);
                                    }
                                })
                                .launch();
                    }
                }
            } else if (requestCode == REQUEST_NAME) {
                // The nickname text is not set here; it changes only after the server answers,
                // using the server's nickName.
                String value = data.getStringExtra("_result");
                saveUserInfo(REQUEST_NAME, value);
            } else if (requestCode == REQUEST_AGE) {
                if (data != null) {
                    String value = data.getStringExtra("_result");
                    // The typed age is shown before saving; if the request fails, setupView
                    // recomputes the age from the stored birthday.
                    tvAge.setText(value);
                    String ageValue = value.substring(0, value.length());
                    int age = ContextUtil.toInt(ageValue);
                    int year = Calendar.getInstance().get(Calendar.YEAR);
                    // Only the age is known, so a fixed day in the birth year is sent
                    String brith = year - age + "-12-12 00:00:00";
                    saveUserInfo(REQUEST_AGE, brith);
                }
            } else if (requestCode == REQUEST_SEX) {
                if (data != null) {
                    // The chooser returns the checked radio button id under "_result". Only
                    // male_rb maps to "1"; anything else, including the default 10, maps to "0".
                    if (data.getIntExtra("_result", 10) == R.id.male_rb) {
                        tvSex.setText(R.string.male);
                        String value = "1";
                        saveUserInfo(REQUEST_SEX, value);
                    } else {
                        tvSex.setText(R.string.fowle);
                        String value = "0";
                        saveUserInfo(REQUEST_SEX, value);
                    }
                }
            } else if (requestCode == REQUEST_HEIGHT) {
                String value = data.getStringExtra("_result");
                // Height and weight are shown at once and sent exactly as typed.
                tvHeight.setText(value);
                saveUserInfo(REQUEST_HEIGHT, value);
            } else if (requestCode == REQUEST_WEIGHT) {
                String value = data.getStringExtra("_result");
                tvWeight.setText(value);
                saveUserInfo(REQUEST_WEIGHT, value);
            } else if (requestCode == REQUEST_LABEL) {
                if (data != null) {
                    ArrayList<String> lables = data.getStringArrayListExtra("_result");
                    // The text is cleared and rebuilt as "A,B,C" from the returned names. This
                    // must happen before saveUserInfo, whose label branch reads tvHobby rather
                    // than its value argument.
                    tvHobby.setText(null);
                    for (int i = 0; i < lables.size(); i++) {
                        if (i == 0) {
                            tvHobby.setText(lables.get(i));
                        } else {
                            tvHobby.append("," + lables.get(i));
                        }
                    }
                    // lables.toString() is passed as value, but the label branch of saveUserInfo
                    // does not read it.
                    saveUserInfo(REQUEST_LABEL, lables.toString());
                }
            }
        }
    }

    /**
     * Uploads the compressed avatar under "p_appPic" for the current user. On retCode "0", the
     * returned url is saved as photoId. A failed request shows an error and restores the saved avatar.
     */
    private void uploadFile (String locPath) {
        NetWorkManager.getInstance().upload("p_appPic", locPath, UserBean.getInstance().userid, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
            		// The progress dialog is closed before the response is checked.
            		DialogUtil.closeProgress();
                if (object instanceof String) {
                    String data = (String) object;
                    try {
                        JSONObject jo = new JSONObject(data);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            String url = jo.optString("url");
                            // Only the "url" field is kept; saveUserInfo posts it as photoId and,
                            // on success, applies it locally and broadcasts the change.
                            saveUserInfo(REQUEST_IMAGE, url);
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
                ToastUtils.showLong(mContext, R.string.send_fail);
                // The picture shown optimistically reverts to the saved avatar url.
                Glide.with(mContext).load(UserBean.getInstance().photoUrl).error(R.drawable.ic_default_avatar).into(userHead);
            }
        });
    }

    /**
     * Sends one profile field to the server. flag picks the parameter (nickName, birthday, sex,
     * height, weight, photoId or interests), and value is sent as given except for labels. On
     * retCode "0" the same flag picks which UserBean field takes the new value, a toast reports
     * the result and UserTempData caches the bean. Any other retCode shows the server message, and
     * onFail repaints the screen from UserBean.
     */
    public void saveUserInfo(final int flag, final String value) {
        HashMap<String, String> params = new HashMap<>();
        // newInterests is final so the callback can apply it only after the server accepts the
        // change.
        final ArrayList<String> newInterests = new ArrayList<>();
        switch (flag) {
            case REQUEST_NAME:
                params.put("nickName", value);
                break;
            case REQUEST_AGE:
                params.put("birthday", value);
                break;
            case REQUEST_SEX:
                params.put("sex", value);
                break;
            case REQUEST_HEIGHT:
                params.put("height", value);
                break;
            case REQUEST_WEIGHT:
                params.put("weight", value);
                break;
            case REQUEST_IMAGE:
                params.put("photoId", value);
                break;
            case REQUEST_LABEL:
                // Label names are read from tvHobby, matched against mList in the current language
                // and turned into ids. With text "A,B", where A has id 3 and B id 8, this builds
                // "3,8,", which is sent as "3,8" with the last comma trimmed. It is split into
                // ["3","8"] for newInterests, since split drops the trailing empty part. A name
                // that matches no label adds nothing.
                String labels = tvHobby.getText().toString();
                Log.e("labels","labels-------->"+labels);
                if (!TextUtils.isEmpty(labels)) {
                    ArrayList<String> selects = new ArrayList<>();
                    if (labels.contains(",")) {
                        String[] strings = labels.split(",");
                        selects.addAll(Arrays.asList(strings));
                    } else {
                        selects.add(labels);
                    }
                    Log.e("selects","selects-------->"+selects);
                    StringBuilder selectNumber = new StringBuilder();
                    for (int i = 0; i < selects.size(); i++) {
                        String labelName = selects.get(i);
                        for(LabelListBean item : mList){
                            if (labelName.equals(item.getLabelinternational(ContextUtil.getLanguageChar(getApplicationContext())))) {
                                selectNumber.append(item.id).append(",");
                            }
                        }
                    }
                    String selectNum=selectNumber.toString();
                    ArrayList<String> selectNums = new ArrayList<>();
                    if (selectNum.contains(",")) {
                        String[] strings = selectNum.split(",");
                        selectNums.addAll(Arrays.asList(strings));
                    } else {
                        selectNums.add(labels);
                    }
                    // The new interests are kept here and applied only after the server accepts them.
                    newInterests.addAll(selectNums);
                    Log.e("selectNumber","selectNums-------->"+selectNums);
                    Log.e("selectNumber","selectNumber-------->"+selectNumber);
                    params.put("interests", selectNumber.substring(0, selectNumber.length() - 1).toString());

                }
                break;
            default:
                break;
        }
        // These two parameters are added whatever the flag is.
        params.put("userId", String.valueOf(UserBean.getInstance().userid));
        params.put("appPackName", getPackageName());
        NetWorkManager.getInstance().updateUserInfo(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                try {
                    if (object != null) {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");
                        if ("0".equals(retCode)) {
                            // getJSONObject throws JSONException when "data" is missing. The catch
                            // below only prints it, so no toast appears and nothing is cached.
                            jo = jo.getJSONObject("data");
                            if (jo != null) {
                                // The response is copied into a UserDetailBean; the switch and the
                                // toast check below read its nickName.
                                UserDetailBean bean = new UserDetailBean();
                                bean.userId = jo.optString("userId");
                                bean.mobileNo = jo.optString("mobileNo");
                                LogUtils.i(TAG,"MobileNo:"+bean.mobileNo);
                                bean.nickName = jo.optString("nickName");
                                bean.photoId = jo.optString("photoId");
                                bean.height = jo.optString("height");
                                bean.sex = jo.optString("sex");
                                bean.cityId = jo.optString("cityId");
                                bean.weight = jo.optString("weight");
                                bean.signature = jo.optString("signature");
                                bean.birthday = jo.optString("birthday");
                                // deviceList and interestList are parsed with Gson only when their
                                // strings are not empty; a null parse result adds nothing.
                                String deviceListStr = jo.optString("deviceList");
                                if(!TextUtils.isEmpty(deviceListStr)){
                                    List<DeviceBean> deviceList = new Gson().fromJson(deviceListStr, new TypeToken<List<DeviceBean>>() {}.getType());
                                    if (deviceList != null) {
                                        bean.deviceList.addAll(deviceList);
                                    }                       
                                }
                                String interestListStr = jo.optString("interestList");
                                if(!TextUtils.isEmpty(interestListStr)){
                                	List<String> interestList = new Gson().fromJson(interestListStr, new TypeToken<List<String>>() {}.getType());
                                    if (interestList != null) {
                                        bean.interestList.addAll(interestList); 	
                                    }
                                }
                                // Only the first entry of userOauthList is read. Its
                                // thirdPartyDetail is itself a JSON string, parsed unless it is
                                // empty or the literal "null", and its "openid" is stored as
                                // oauthId.
                                if (!jo.isNull("userOauthList")) {
                                    String str =  jo.optString("userOauthList");
                                    if(!TextUtils.isEmpty(str)){
                                        JSONArray array = new JSONArray(str);
                                        if(array.length()>0){
                                            JSONObject jsonObject = (JSONObject) array.get(0);
                                            String thirdstr =  jsonObject.optString("thirdPartyDetail");
                                            if(!TextUtils.isEmpty(thirdstr)  && !"null".equals(thirdstr)){
                                                JSONObject jnb = new JSONObject(thirdstr);
                                                bean.oauthName = jnb.optString("oauthName");
                                                bean.nicknameWx = jnb.optString("nickname");
                                                bean.oauthId = jnb.optString("openid");
                                                LogUtils.i(TAG,"bean.oauthName:"+bean.oauthName);
                                                LogUtils.i(TAG,"bean.nicknameWx:"+bean.nicknameWx);
                                            }
                                        }
                                    }
                                }
                                // Local fields take the value that was sent. The nickname is the
                                // exception and takes the server's nickName. Labels take the ids
                                // that were sent.
                                switch (flag) {
                                    case REQUEST_NAME:
                                        UserBean.getInstance().userName = bean.nickName;
                                        nickName.setText(bean.nickName);
                                        break;
                                    case REQUEST_AGE:
                                        UserBean.getInstance().birthday = value;
                                        break;
                                    case REQUEST_SEX:
                                        UserBean.getInstance().sex = value;
                                        break;
                                    case REQUEST_HEIGHT:
                                        UserBean.getInstance().height = value;
                                        break;
                                    case REQUEST_WEIGHT:
                                        UserBean.getInstance().weight = value;
                                        break;
                                    case REQUEST_IMAGE:
                                        // The avatar url is also saved under "avatar" and
                                        // announced with the "action_avatar_change" broadcast, so
                                        // other screens can reload it.
                                        UserBean.getInstance().photoUrl = value;
                                        ConfigurationData.save(mContext, "avatar", value);
                                        sendBroadcast(new Intent("action_avatar_change"));
                                        break;
                                    case REQUEST_LABEL:
                                        // An empty newInterests leaves the stored interest list
                                        // unchanged.
                                        if (!newInterests.isEmpty()) {
                                            UserBean.getInstance().interestList.clear();
                                            UserBean.getInstance().interestList.addAll(newInterests);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // For a nickname, a reply whose nickName differs from the value
                                // sent is reported as a failure even though retCode was "0"; every
                                // other case shows success.
                                if(!TextUtils.isEmpty(value)&&REQUEST_NAME==flag&&!value.equals(bean.nickName)){
                                    ToastUtils.showLong(mContext, R.string.save_user_info_fail);
                                }else{
                                    ToastUtils.showLong(mContext, R.string.save_user_info_success);
                                }
                                // The updated UserBean is persisted after every successful save,
                                // whichever field changed.
                                UserTempData.cacheUserBean(mContext);
                            }
                        } else {
                            ToastUtils.showLong(mContext, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(ServerError error) {
                ToastUtils.showLong(mContext, R.string.save_user_info_fail);
                // setupView repaints all rows from UserBean, undoing the text set optimistically
                // in onActivityResult.
                setupView();
            }
        });
    }

}
