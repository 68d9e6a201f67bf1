/*
 * Shows a swipeable full-screen pager of images in one of two modes chosen by EXTRA_FLAG. Browse
 * mode wraps plain path strings into image entries, while choose mode receives a serialized list
 * of entries plus the paths already picked. The page listener, the checkbox listener and
 * updateDoneStatus share resultList and the current position. Swiping refreshes the "n/total"
 * counter and the checkbox, ticking adds or removes the current path up to mDefaultCount, and the
 * commit button returns resultList. In browse mode with EXTRA_IMAGE_SAVE set, the same button
 * instead downloads the current image, and MyHandler reports the outcome and registers the file
 * with the media store.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.PhotoPagerAdapter;
import com.lanvofen.android.ferace.entity.PhotoPickerImage;
import com.lanvofen.android.ferace.view.HackyViewPager;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.lanvofen.commcenter.utils.downloadutil.DownladManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picker页相册浏览界面
 * <p>
 * 1.当作日常相册浏览的Activity
 * <p>
 * 2.图片选择界面内部中，结合 PhotoPickActivity 使用 这个时候 会以插页的方式，查看所有相册，选中某一相册后，CheckBox的选中 依赖于 PhotoPickActivity 传过来的
 * {@link #EXTRA_SELECT_LIST} 集合
 * <p>
 * 结合{@link #EXTRA_FLAG} 判定是选择浏览 还是图片展示浏览
 */
public class PhotoPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        PhotoPagerAdapter.onPagerItemClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "PhotoPagerActivity";

    // 图片集合 类型 ---> 浏览模式 List<String>，选择模式 List<PhotoPickerImage>
    public static final String EXTRA_IMAGE_LIST = "image_list";
    // 已选择图片地址集合 类型 ---> List<String>
    public static final String EXTRA_SELECT_LIST = "select_list";
    // 当前位置 类型 --->int
    public static final String EXTRA_CURRENT_ITEM = "current_item";
    // 最多选择图片数目 类型 --->Int
    public static final String EXTRA_DEFAULT_COUNT = "default_count";
    // 是否为选择模式 标识 类型---->Int
    public static final String EXTRA_FLAG = "_flag";
    // 是否可以下载 标识 类型---->Boolean
    public static final String EXTRA_IMAGE_SAVE = "extra_image_save";

    // 是否为选择模式
    public static final int FLAG_CHOOSE = 1;
    // 是否为浏览模式
    public static final int FLAG_BROWSE = 0;

    // 底部栏
    private View titleLayout;
    /**
     * Bottom selection bar that holds the checkbox. It is shown only in choose mode, both at start
     * and when onItemClick toggles the bars back on.
     */
    private View selectLayout;
    private Button btnCommit;
    private TextView tvSerialNumber;
    private CheckBox cboxSelect;

    // 图片显示
    private HackyViewPager mViewPager;

    /**
     * Entries backing the pager. It stays null if the intent carries no list in browse mode.
     */
    private List<PhotoPickerImage> mImages;
    private PhotoPagerAdapter mAdapter;

    // 最多选择图片数目
    private int mDefaultCount = 9;

    // 默认为浏览模式
    private int mFlag = FLAG_BROWSE;

    /**
     * Paths currently ticked, compared as strings. The contains checks in onCheckedChanged keep
     * each path in it at most once.
     */
    private ArrayList<String> resultList = new ArrayList<String>();

    /**
     * True only when EXTRA_IMAGE_SAVE is set. Together with browse mode, it turns the commit
     * button into a save button in updateDoneStatus.
     */
    private boolean isSvaePhoto = false;

    /**
     * Index of the page on screen. onClick reads it to choose which image to download.
     */
    private int CurrentImagePostion = 0;
    /**
     * Assigned at the end of onCreate and set back to null in onDestroy, so download callbacks
     * that finish after that point drop their result.
     */
    private MyHandler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.acitivyt_photo_pager);
        mFlag = getIntent().getIntExtra(EXTRA_FLAG, FLAG_BROWSE);
        isSvaePhoto = getIntent().getBooleanExtra(EXTRA_IMAGE_SAVE, false);

        if (mFlag == FLAG_CHOOSE) {
            // Choose mode expects a serialized List<PhotoPickerImage>; the cast is unchecked.
            mImages = (List<PhotoPickerImage>) getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);
        } else {
            List<String> tempList = getIntent().getStringArrayListExtra(EXTRA_IMAGE_LIST);
            if (tempList != null) {
                List<PhotoPickerImage> tempData = new ArrayList<PhotoPickerImage>();
                for (String image : tempList) {
                    // Each browse path becomes an entry, with the path passed as both string
                    // arguments and 0L as the third.
                    PhotoPickerImage imageBean = new PhotoPickerImage(image, image, 0L);
                    tempData.add(imageBean);
                }
                mImages = tempData;
            }
        }
        // The starting index feeds the counter, the pager and the first status update. For
        // example, index 2 of 5 images shows "3/5".
        int currentItem = getIntent().getIntExtra(EXTRA_CURRENT_ITEM, 0);
        CurrentImagePostion = currentItem;
        mDefaultCount = getIntent().getIntExtra(EXTRA_DEFAULT_COUNT, 9);

        // The picked paths are copied into this activity's own list, so later ticks change
        // resultList rather than the intent's list.
        ArrayList<String> tmp = getIntent().getStringArrayListExtra(EXTRA_SELECT_LIST);
        if (tmp != null && tmp.size() > 0) {
            resultList.addAll(tmp);
        }

        titleLayout = findViewById(R.id.title_layout);
        selectLayout = findViewById(R.id.selected_layout);
        titleLayout.setOnClickListener(this);
        selectLayout.setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
        tvSerialNumber = (TextView) findViewById(R.id.serial_number_tv);
        if (mImages != null) {
            tvSerialNumber.setText((currentItem + 1) + "/" + mImages.size());
        }

        btnCommit = (Button) findViewById(R.id.commit_btn);
        btnCommit.setOnClickListener(this);
        cboxSelect = (CheckBox) findViewById(R.id.selected_cbox);
        cboxSelect.setOnCheckedChangeListener(this);

        // Any flag value other than the two constants leaves the button and bar with the
        // visibility set in the layout.
        if (mFlag == FLAG_BROWSE) {
            btnCommit.setVisibility(View.GONE);
            selectLayout.setVisibility(View.GONE);
        } else if (mFlag == FLAG_CHOOSE) {
            btnCommit.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.VISIBLE);
        }

        mViewPager = (HackyViewPager) findViewById(R.id.viewpager);
        mAdapter = new PhotoPagerAdapter(Glide.with(this), mImages);
        // Taps on a page come back through onItemClick, which toggles the title and selection
        // bars.
        mAdapter.setListener(this);
        mViewPager.setAdapter(mAdapter);
        // The start page is set before the page listener is added, so onPageSelected does not fire
        // for it; updateDoneStatus is therefore called directly below.
        mViewPager.setCurrentItem(currentItem);
        mViewPager.addOnPageChangeListener(this);

        updateDoneStatus(currentItem);
        // Created in onCreate on the main thread, so the no-argument Handler handles its messages
        // on the main looper, where toasts and broadcasts can run.
        mHandler = new MyHandler();
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Passing null removes every pending message and callback on this handler.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Makes the checkbox match whether the page's path is in resultList, and labels the button
     * with the done text plus count and maximum. For example, 3 ticked with a maximum of 9 formats
     * the resource with the done text, 3 and 9. Calling setChecked here re-enters
     * onCheckedChanged, but because the state already matches resultList, that call changes
     * nothing.
     */
    private void updateDoneStatus(int position) {
        String path = mImages.get(position).path;
        if (resultList != null && (resultList.size() > 0)) {
            cboxSelect.setChecked(resultList.contains(path));

            int size = resultList.size();
            btnCommit.setText(getString(R.string.mis_action_button_string,
                    getString(R.string.mis_action_done),
                    size, mDefaultCount));
        } else {
            btnCommit.setText(R.string.mis_action_done);
            cboxSelect.setChecked(false);
        }

        // Runs after the label logic above, so in browse mode with saving on, the button ends up
        // visible and labelled save.
        if (isSvaePhoto && mFlag == FLAG_BROWSE) {
            btnCommit.setVisibility(View.VISIBLE);
            btnCommit.setText(R.string.save);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (mImages != null) {
            tvSerialNumber.setText((position + 1) + "/" +
                    mImages.size());

            // The position is stored only when images exist, which keeps it in step with the
            // counter.
            CurrentImagePostion = position;
        }
        updateDoneStatus(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 关闭
            case R.id.back_iv:
                finish();
                break;

            // 完成浏览 或 保存
            case R.id.commit_btn:
                // The action depends on the button's current text: the save label downloads, and
                // any other label returns the selection.
                String text = ((Button) v).getText().toString();

                if (!TextUtils.isEmpty(text) && text.equals(getString(R.string.save))) {
                    downloadImagePhoto(mImages.get(CurrentImagePostion).path);
                } else {
                    Intent data = new Intent();
                    // Sends the picked paths under "select_result" with RESULT_OK. Closing through
                    // back_iv finishes without setting a result.
                    data.putStringArrayListExtra("select_result", resultList);
                    setResult(RESULT_OK, data);
                    this.finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(ViewGroup container, View view, int position) {
        // Each tap on an image toggles the bars. The selection bar comes back only in choose mode.
        if (titleLayout.getVisibility() == View.VISIBLE) {
            titleLayout.setVisibility(View.GONE);
            selectLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            if (mFlag == FLAG_CHOOSE) {
                selectLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The path comes from the pager's current item, not from CurrentImagePostion.
        int position = mViewPager.getCurrentItem();
        String path = mImages.get(position).path;
        // 选中
        if (isChecked) {
            if (!resultList.contains(path)) {
                // 如果不满足集合最大数量
                if (resultList.size() < mDefaultCount) {
                    resultList.add(path);
                    updateDoneStatus(position);
                } else {
                    cboxSelect.setChecked(false);
                }
            }
        } else { // 取消选择
            if (resultList.contains(path)) {
                resultList.remove(path);
                updateDoneStatus(position);
            }
        }
    }

    // 下载图片
    private void downloadImagePhoto(String uri) {
        // Both download outcomes are passed through the handler as messages. Each callback first
        // copies mHandler into a local, so the null check and the send use the same reference even
        // if onDestroy clears the field in between.
        DownladManager.getInstance(mContext).downloadFile(uri,
                new DownladManager.FileCacheManagerDownLoadListener() {
                    @Override
                    public void onDownLoadSucceed(final String filePath) {
                        MyHandler handler = mHandler;
                        if (handler != null) {
                            Message msg = new Message();
                            // arg1 0 marks success and carries the saved file path in obj; arg1 1
                            // marks failure.
                            msg.arg1 = 0;
                            msg.obj = filePath;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onDownLoadFailure() {
                        MyHandler handler = mHandler;
                        if (handler != null) {
                            Message msg = new Message();
                            msg.arg1 = 1;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onDonwLoading(int flowSize) {
                    }
                });
    }

    /**
     * Inner handler that uses the activity's context and content resolver to report a download
     * result.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                ToastUtils.showShort(mContext, R.string.download_success);
                String filePath = (String) msg.obj;
                try {
                    // Inserts the downloaded file into the media store. A FileNotFoundException is
                    // only printed, and the scan broadcast below is still sent.
                    MediaStore.Images.Media.insertImage(getContentResolver(), filePath, null, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
            } else {
                ToastUtils.showShort(mContext, R.string.download_fail);
            }

        }
    }
}
