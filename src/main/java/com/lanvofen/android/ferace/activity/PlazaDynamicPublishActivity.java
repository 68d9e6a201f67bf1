/*
 * Composes and sends a circle post of text, up to nine picked images, an optional shared image
 * passed in as "url", a chosen place and a visibility level. mList backs the image grid and ends
 * with a placeholder tile (localPath "-2") unless nine images are picked; each image is compressed
 * in the background into localTmpPath. Sending runs through mHandler, which uploads images one at
 * a time into each bean's url, then joins the urls and posts them with the other fields in
 * publishDynamic. The text watcher and the adapter observer apply one rule for enabling send.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.PlazaDynamicImageAdapter;
import com.lanvofen.android.ferace.entity.DynamicImageBean;
import com.lanvofen.android.ferace.entity.LocationAddressBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.PathUtil;
import com.lanvofen.android.ferace.utils.PhotoPicker;
import com.lanvofen.android.ferace.utils.luban.Luban;
import com.lanvofen.android.ferace.utils.luban.OnCompressListener;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圈子动态的发布
 */
public class PlazaDynamicPublishActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request codes tell onActivityResult which child screen answered: photo picker, place picker
     * or visibility picker.
     */
    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_LOCATION = 3;
    private static final int REQUEST_LIMIT = 4;
    /**
     * Picker limit; when this many paths come back the placeholder tile is left out, so no more
     * can be added.
     */
    public static final int MAX_SIZE = 9;

    /**
     * Handler message codes: TYPE_UPLOAD uploads the next image still without a url,
     * TYPE_UPLOAD_COMPLIRE publishes once none remain.
     */
    private static final int TYPE_UPLOAD = 1;
    private static final int TYPE_UPLOAD_COMPLIRE = 2;


    private EditText etContent;
    private TextView tvLocation;
    private TextView tvLookLimit;
    private GridView mGridView;
    private PlazaDynamicImageAdapter mAdapter;
    private Button btnMenu;

    /**
     * Grid data: picked images, the shared image if any, and the "-2" placeholder tile.
     */
    private List<DynamicImageBean> mList = new ArrayList<>();
    /**
     * Visibility labels; the index kept as tvLookLimit's tag selects one here and is sent as
     * powertype after adding one.
     */
    private String[] mLimit;
    /**
     * Path handed in through the "url" extra; it is shown as an image, compressed, kept out of
     * picker preselection, and its file is deleted in onDestroy.
     */
    private String imgURL;


    /**
     * Paths last returned by the picker, reused to preselect them next time; null until the first
     * pick.
     */
    private ArrayList<String> mSelectPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plaza_dynamic_publish);
        initTitleBar(R.string.publish_dynamic);

        btnMenu = (Button) findViewById(R.id.menu_btn);
        btnMenu.setText(R.string.send);
        // Send starts grey and disabled; the text watcher and the data observer switch it on once
        // there is text or an image.
        btnMenu.setTextColor(Color.GRAY);
        int padding = DensityUtil.dip2px(mContext,10);
        btnMenu.setPadding(padding,padding,padding,padding);
        btnMenu.setOnClickListener(this);
        btnMenu.setVisibility(View.VISIBLE);
        btnMenu.setEnabled(false);


        mLimit = getResources().getStringArray(R.array.look_limit);

        initView();

        // Must be read before initData, which adds the shared image from it.
        imgURL = getIntent().getStringExtra("url");
        initData();
    }


    private void initView() {
        etContent = (EditText) findViewById(R.id.content_et);
        tvLocation = (TextView) findViewById(R.id.location_tv);
        tvLookLimit = (TextView) findViewById(R.id.looklimit_tv);
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Only plain spaces are stripped, so text made of spaces alone counts as empty.
                // Images (size > 1, as in the observer) keep send enabled.
                String value = s.toString().replace(" ", "");
                if (TextUtils.isEmpty(value) && mList.size() <= 1) {
                    btnMenu.setTextColor(Color.GRAY);
                    btnMenu.setEnabled(false);
                } else {
                    btnMenu.setTextColor(Color.BLACK);
                    btnMenu.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        tvLocation.setOnClickListener(this);
        tvLookLimit.setOnClickListener(this);

        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(this);
        mAdapter = new PlazaDynamicImageAdapter(this, mList);
        mAdapter.registerDataSetObserver(observer);
        mGridView.setAdapter(mAdapter);
    }

    private void initData() {
        mList.clear();
        // Placeholder goes in first, so a shared image inserted at index 0 below sits before it:
        // [placeholder] becomes [shared, placeholder].
        mList.add(getCamera());
        // Clearing the text fires the watcher, which with only the placeholder in the list greys
        // out send.
        etContent.setText(null);
        if (!TextUtils.isEmpty(imgURL)){
            final DynamicImageBean image = new DynamicImageBean();
            image.localPath = imgURL;
            btnMenu.setEnabled(false);
            etContent.setText(R.string.share_content);
            DialogUtil.showProgress(this, "");
            // Compression runs asynchronously; the bean enters the list right away with only
            // localPath, and localTmpPath is filled in on success, so a send before then uploads
            // the original file.
            Luban.get(this)
                    .load(imgURL)
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onSuccess(File file) {
                            String path = file.getAbsolutePath();
                            Log.d(TAG, "Luban_onSuccess");
                            image.localTmpPath = path;
                            DialogUtil.closeProgress();
                            // Success and error both close the progress dialog and allow sending;
                            // after an error localTmpPath stays null and the original path is
                            // uploaded.
                            btnMenu.setEnabled(true);
                        }

                        @Override
                        public void onStart() {
                            Log.d(TAG, "Luban_onStart");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(TAG, "Luban_onError");
                            DialogUtil.closeProgress();
                            btnMenu.setEnabled(true);
                        }
                    }).launch();
            mList.add(0, image);
        }
        // Notifying fires the observer, which enables send because the list now holds more than
        // the placeholder.
        mAdapter.notifyDataSetChanged();
    }


    private DynamicImageBean getCamera() {
        DynamicImageBean bean = new DynamicImageBean();
        // "-2" marks the add-photo tile; click handling, preselection, the upload loop and the
        // observer's size check all treat a bean with this path as no image.
        bean.localPath = "-2";
        return bean;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.location_tv:
                Intent intent1 = new Intent(mContext, LocationAddressActivity.class);
                // Current place text is handed to the place picker under "location_address".
                intent1.putExtra("location_address", tvLocation.getText().toString());
                startActivityForResult(intent1, REQUEST_LOCATION);
                break;
            case R.id.looklimit_tv:
                Intent intent2 = new Intent(mContext, PlazaDynamicLookLimitActivity.class);
                if (tvLookLimit.getTag() != null) {
                    // The tag holds the Integer index stored after an earlier visibility pick, so
                    // the picker reopens with that row checked; with no tag it checks row 0.
                    int index = (int) tvLookLimit.getTag();
                    intent2.putExtra(PlazaDynamicLookLimitActivity.EXTRA_NAME, index);
                }
                startActivityForResult(intent2, REQUEST_LIMIT);
                break;
            case R.id.menu_btn:
                // Disabled before the chain starts so a second tap cannot start a second upload
                // chain; every failure path enables it again.
                btnMenu.setTextColor(Color.GRAY);
                btnMenu.setEnabled(false);
                // Starts the upload chain; with no images the first TYPE_UPLOAD finds nothing and
                // goes straight to publishing the text alone.
                mHandler.sendEmptyMessage(TYPE_UPLOAD);
                DialogUtil.showProgress(this, R.string.sending);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the placeholder tile opens the picker; taps on image tiles do nothing.
        if ("-2".equals(mList.get(position).localPath)) {
            // Rebuilt from the current list, without the shared image, so the picker opens with
            // these paths preselected. On
            // the first pick mSelectPath is still null and nothing is preselected.
            if (mSelectPath != null) {
                mSelectPath.clear();
                for (DynamicImageBean bean : mList) {
                    if (!"-2".equals(bean.localPath) && !TextUtils.equals(bean.localPath, imgURL)) {
                        mSelectPath.add(bean.localPath);
                    }
                }
            }
            PhotoPicker.create()
                    .showCamera(true)
                    .count(MAX_SIZE)
                    .multi()
                    .origin(mSelectPath)
                    .start(this, REQUEST_IMAGE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Picks come back under "select_result"; a missing list leaves mSelectPath null
                // and the grid holds only the placeholder and any shared image.
                mSelectPath = data.getStringArrayListExtra("select_result");
                // Old compressed files are deleted before the list is rebuilt, since every image,
                // the shared one included, is compressed again below.
                for (DynamicImageBean bean : mList) {
                    PathUtil.deleteFile(bean.localTmpPath);	
                }
                mList.clear();
                // Example: 3 paths keep the placeholder; 9 paths drop it.
                if (mSelectPath == null || mSelectPath.size() < MAX_SIZE) {
                    mList.add(getCamera());
                }
                if (!TextUtils.isEmpty(imgURL)){
                    final DynamicImageBean image = new DynamicImageBean();
                    image.localPath = imgURL;
                    Luban.get(this)
                            .load(imgURL)
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onSuccess(File file) {
                                    String path = file.getAbsolutePath();
                                    Log.d(TAG, "Luban_onSuccess");
                                    image.localTmpPath = path;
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
                    mList.add(0, image);
                }
                if (mSelectPath != null) {
                    for (String path : mSelectPath) {
                        final DynamicImageBean image = new DynamicImageBean();
                        image.localPath = path;
                        // Each path goes in at index 0, so picks show in reverse order ahead of
                        // the shared image and placeholder: picks [a, b] with shared image s give
                        // [b, a, s, placeholder].
                        mList.add(0, image);
                        Luban.get(this)
                                .load(path)
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onSuccess(File file) {
                                        String path = file.getAbsolutePath();
                                        Log.d(TAG, "Luban_onSuccess");
                                        // Upload reads localTmpPath, which is set only here once
                                        // compression succeeds, and falls back to localPath.
                                        image.localTmpPath = path;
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
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_LOCATION) {
            if (resultCode == RESULT_OK) {
                // A null bean clears both text and tag, so publishDynamic then sends no chosen
                // place.
                LocationAddressBean bean = (LocationAddressBean) data.getSerializableExtra("select_result");
                if (bean != null) {
                    tvLocation.setText(bean.title);
                    tvLocation.setTag(bean);
                } else {
                    tvLocation.setText(null);
                    tvLocation.setTag(null);
                }
            }
        } else if (requestCode == REQUEST_LIMIT) {
            if (resultCode == RESULT_OK) {
                int index = data.getIntExtra(PlazaDynamicLookLimitActivity.EXTRA_RESULT, 0);
                // The index goes straight into mLimit; the picker built its rows from the same
                // look_limit array, so positions line up.
                tvLookLimit.setText(mLimit[index]);
                // Kept as an Integer tag both for reopening the picker and for powertype.
                tvLookLimit.setTag(index);
            }
        }
    }

    DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            // Unlike the watcher, this checks the raw text, so text made only of spaces counts as
            // content here.
            String value = etContent.getText().toString();
            // A size above 1 means at least one image besides the placeholder; with nine picks and
            // no placeholder the size is 9.
            if (mList.size() > 1 || !TextUtils.isEmpty(value)) {
                btnMenu.setTextColor(Color.BLACK);
                btnMenu.setEnabled(true);
            } else {
                btnMenu.setTextColor(Color.GRAY);
                btnMenu.setEnabled(false);
            }
        }
    };

    /**
     * Uploads run one at a time: each successful upload posts TYPE_UPLOAD again, which picks the
     * next image whose url is still empty.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TYPE_UPLOAD:
                    DynamicImageBean selectBean = null;
                    for (DynamicImageBean bean : mList) {
                        // First bean with no url that is not the placeholder; beans uploaded
                        // earlier keep their url, so after a failure a new send resumes at the
                        // first unsent image.
                        if (TextUtils.isEmpty(bean.url) && !"-2".equals(bean.localPath)) {
                            selectBean = bean;
                            break;
                        }
                    }
                    if (selectBean == null) {
                        mHandler.sendEmptyMessage(TYPE_UPLOAD_COMPLIRE);
                    } else {
                        uploadFile("p_appPic", selectBean);
                    }
                    break;
                case TYPE_UPLOAD_COMPLIRE:
                    StringBuilder sb = new StringBuilder();
                    String url = null;
                    // Urls join in list order; the placeholder has no url and is skipped.
                    for (DynamicImageBean bean : mList) {
                        url = bean.url;
                        if (!TextUtils.isEmpty(url)) {
                            sb.append(url).append(",");
                        }
                    }
                    if (!TextUtils.isEmpty(sb.toString())){
                        // Drops the trailing comma, so "u1,u2," becomes "u1,u2"; an empty builder
                        // is left alone and a text-only post passes an empty string.
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    publishDynamic(sb.toString());
                    break;
                default:
                    break;
            }
        }

    };

    private void uploadFile(String propertyname, final DynamicImageBean bean) {
        // Uploads the compressed copy when compression has already finished, otherwise the
        // original file.
        NetWorkManager.getInstance().upload(propertyname,
                bean.localTmpPath != null ? bean.localTmpPath : bean.localPath,
                UserBean.getInstance().userid, new RequestCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        if (object instanceof String) {
                            String data = (String) object;
                            JSONObject jo = null;
                            try {
                                jo = new JSONObject(data);
                                String retCode = jo.optString("retCode");
                                // Any retCode other than "0" stops the chain, shows failure and
                                // enables send again; this bean's url stays empty.
                                if (!"0".equals(retCode)) {
                                    ToastUtils.showLong(mContext, R.string.send_fail);
                                    DialogUtil.closeProgress();
                                    btnMenu.setTextColor(Color.BLACK);
                                    btnMenu.setEnabled(true);
                                    return;
                                }
                                String url = jo.optString("url");
                                // Storing the server url marks this bean done for the next
                                // TYPE_UPLOAD scan.
                                bean.url = url;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.showLong(mContext, R.string.send_fail);
                                DialogUtil.closeProgress();
                                btnMenu.setTextColor(Color.BLACK);
                                btnMenu.setEnabled(true);
                                return;
                            }
                        }
                        mHandler.sendEmptyMessage(TYPE_UPLOAD);
                    }

                    @Override
                    public void onFail(ServerError error) {
                        ToastUtils.showLong(mContext, R.string.send_fail);
                        DialogUtil.closeProgress();
                        btnMenu.setTextColor(Color.BLACK);
                        btnMenu.setEnabled(true);
                    }
                });
    }

    private void publishDynamic(String urls) {
        HashMap<String, String> mParams = new HashMap<String, String>();
        mParams.put("userid", UserBean.getInstance().userid);
        String value = etContent.getText().toString();
        if (!TextUtils.isEmpty(value)) {
            mParams.put("description", value);
        }
        if (!TextUtils.isEmpty(urls)) {
            // Type "1" posts with image urls, type "3" posts text only.
            mParams.put("type", "1");
            mParams.put("contenturl", urls);
        } else {
            mParams.put("type", "3");
        }
        int powertype = 0;
        if (tvLookLimit.getTag() != null) {
            powertype = (int) tvLookLimit.getTag();
        }
        // The tag index counts from 0 while the server value counts from 1: no tag sends "1",
        // index 2 sends "3".
        mParams.put("powertype", String.valueOf(powertype + 1));

        App app = (App) getApplication();
        // Device position from the app, sent apart from the chosen place, which goes as ulat, ulon
        // and address.
        if (app.mLocationInfo != null) {
            mParams.put("lat", String.valueOf(app.mLocationInfo.lat));
            mParams.put("lon", String.valueOf(app.mLocationInfo.lon));
        }

        LocationAddressBean loctionBean = (LocationAddressBean) tvLocation.getTag();
        if (loctionBean != null) {
            mParams.put("ulat", String.valueOf(loctionBean.lat));
            mParams.put("ulon", String.valueOf(loctionBean.lon));
            mParams.put("address", String.valueOf(loctionBean.title));
        }

        NetWorkManager.getInstance().publishDynamic(mParams,
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        DialogUtil.closeProgress();
                        if (object instanceof String) {
                            String data = (String) object;
                            JSONObject jo = null;
                            try {
                                jo = new JSONObject(data);
                                String retCode = jo.optString("retCode");
                                // Only retCode "0" counts as published and closes with RESULT_OK;
                                // any other code, a JSON error or a non-String result falls
                                // through to the failure toast with send enabled again.
                                if ("0".equals(retCode)) {
                                    ToastUtils.showLong(mContext, R.string.send_succeed);
                                    setResult(RESULT_OK);
                                    finish();
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ToastUtils.showLong(mContext, R.string.send_fail);
                        btnMenu.setTextColor(Color.BLACK);
                        btnMenu.setEnabled(true);
                    }

                    @Override
                    public void onFail(ServerError error) {
                        DialogUtil.closeProgress();
                        ToastUtils.showLong(mContext, R.string.send_fail);
                        btnMenu.setTextColor(Color.BLACK);
                        btnMenu.setEnabled(true);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the compressed copies of the current images, then deletes the file at imgURL
        // itself.
        for (DynamicImageBean bean : mList) {
            PathUtil.deleteFile(bean.localTmpPath);
        }
        PathUtil.deleteFile(imgURL);
    }
}
