/*
 * Lets the user pick images from MediaStore, browsing them folder by folder. onCreate reads the
 * extras, builds the grid adapter over mCells, then calls loadImages and shows the first folder.
 * The check marks and the commit button reflect mResultList, which changes through toggle, a
 * single-mode tap, a camera shot or the pager's result. Every way to a result ends in
 * finishWithResult, which returns mResultList.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.PhotoPickerFolder;
import com.lanvofen.android.ferace.entity.PhotoPickerImage;
import com.lanvofen.android.ferace.utils.PathUtil;
import com.lanvofen.commcenter.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture picker PhotoPicker starts: the phone's images (MediaStore) by folder, an optional
 * camera cell first, one tap to pick in single mode, or a selection of up to EXTRA_SELECT_COUNT
 * (checked in the grid or in PhotoPagerActivity's choose mode) in multi mode. Returns the paths
 * as the string list extra EXTRA_RESULT.
 */
public class PhotoPickActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final String EXTRA_RESULT = "select_result";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;
    /**
     * The request codes tell onActivityResult whether a camera shot or the pager's selection came
     * back.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int REQUEST_PREVIEW = 101;

    private boolean mShowCamera;
    private boolean mMulti;
    private int mCount;
    /**
     * The file the camera app is asked to write; onActivityResult checks that it exists before
     * using it.
     */
    private String mCameraPath;
    private ArrayList<String> mResultList = new ArrayList<String>();
    /** The folder "all pictures" first, then one for each directory that holds any. */
    private List<PhotoPickerFolder> mFolders = new ArrayList<PhotoPickerFolder>();
    /** The grid's cells: a null-path cell stands for the camera. */
    private List<PhotoPickerImage> mCells = new ArrayList<PhotoPickerImage>();
    /**
     * The folder now shown. The pager gets its images rather than mCells, so the camera cell never
     * appears there.
     */
    private PhotoPickerFolder mFolder;
    private CommonAdapter<PhotoPickerImage> mAdapter;
    private Button mCommitBtn;
    private TextView mFolderTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pick);
        initTitleBar(R.string.photo_pick);
        Intent intent = getIntent();
        mShowCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, false);
        // A missing mode extra means multi mode; any value other than MODE_MULTI means single
        // mode.
        mMulti = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_MULTI;
        // The selection limit is 9 when the caller gives none.
        mCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        ArrayList<String> origin = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        // Preselected paths are kept only in multi mode, so single mode starts empty and one tap
        // returns exactly one path.
        if (mMulti && origin != null) {
            mResultList.addAll(origin);
        }
        mCommitBtn = (Button) findViewById(R.id.menu_btn);
        mCommitBtn.setVisibility(mMulti ? View.VISIBLE : View.GONE);
        mCommitBtn.setOnClickListener(this);
        mFolderTv = (TextView) findViewById(R.id.folder_tv);
        mFolderTv.setOnClickListener(this);
        // convert rebinds each visible cell from mResultList, so notifyDataSetChanged alone
        // refreshes every check mark.
        mAdapter = new CommonAdapter<PhotoPickerImage>(mContext, mCells, R.layout.item_photo_pick) {
            @Override
            public void convert(ViewHolder holder, final PhotoPickerImage item) {
                // A null path is the camera cell added by showFolder: it gets the camera icon and
                // no check mark.
                if (item.path == null) {
                    holder.setImageView(R.id.image_iv, R.drawable.btn_plaza_camera_bg);
                    holder.setVisibility(R.id.check_iv, View.GONE);
                    return;
                }
                Glide.with(mContext).load(new File(item.path)).placeholder(R.drawable.default_image_bg)
                        .into(holder.getImageView(R.id.image_iv));
                holder.setVisibility(R.id.check_iv, mMulti ? View.VISIBLE : View.GONE);
                holder.setImageView(R.id.check_iv, mResultList.contains(item.path)
                        ? R.drawable.mis_btn_selected : R.drawable.mis_btn_unselected);
                // Tapping the check mark toggles the selection. Tapping elsewhere in the cell goes
                // to onItemClick instead, which in multi mode opens the pager.
                holder.getView(R.id.check_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggle(item.path);
                    }
                });
            }
        };
        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        loadImages();
        // loadImages adds the all-pictures folder before querying, even when the query returns no
        // cursor, so index 0 always exists.
        showFolder(mFolders.get(0));
    }

    /** Reads every image MediaStore knows, newest first, into "all" and its directory's folder. */
    private void loadImages() {
        PhotoPickerFolder all = new PhotoPickerFolder();
        all.name = getString(R.string.photo_pick_all);
        all.images = new ArrayList<PhotoPickerImage>();
        mFolders.add(all);
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With no cursor, the picker shows only the empty all-pictures folder, plus the camera
        // cell if one was asked for.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            // Rows whose file no longer exists on disk are skipped, so they are counted in no
            // folder.
            if (path == null || !new File(path).exists()) {
                continue;
            }
            PhotoPickerImage image = new PhotoPickerImage(path, cursor.getString(1), cursor.getLong(2));
            all.images.add(image);
            // A probe folder with only its path set is looked up through indexOf. When none
            // matches, it becomes a new folder named after its directory:
            // /sdcard/DCIM/Camera/a.jpg gives the name Camera. Its cover is this first-seen image,
            // which is the folder's newest because rows come newest first.
            PhotoPickerFolder folder = new PhotoPickerFolder();
            folder.path = new File(path).getParent();
            int index = mFolders.indexOf(folder);
            if (index < 0) {
                folder.name = new File(folder.path).getName();
                folder.cover = image;
                folder.images = new ArrayList<PhotoPickerImage>();
                mFolders.add(folder);
            } else {
                folder = mFolders.get(index);
            }
            folder.images.add(image);
        }
        cursor.close();
        // The newest image overall covers the all-pictures folder; with no images its cover is
        // null.
        all.cover = all.images.isEmpty() ? null : all.images.get(0);
    }

    private void showFolder(PhotoPickerFolder folder) {
        mFolder = folder;
        mFolderTv.setText(folder.name);
        mCells.clear();
        // The camera cell takes position 0 in every folder. That is why onItemClick indexes mCells
        // and the pager index is looked up in folder.images.
        if (mShowCamera) {
            mCells.add(new PhotoPickerImage(null, null, 0L));
        }
        mCells.addAll(folder.images);
        mAdapter.notifyDataSetChanged();
        updateCommit();
    }

    private void toggle(String path) {
        // Unchecking always works. Checking is refused with a toast once mCount paths are chosen:
        // with mCount 9, a tenth tap only shows the limit.
        if (mResultList.contains(path)) {
            mResultList.remove(path);
        } else if (mResultList.size() >= mCount) {
            ToastUtils.showShort(mContext, getString(R.string.photo_pick_limit, mCount));
            return;
        } else {
            mResultList.add(path);
        }
        mAdapter.notifyDataSetChanged();
        updateCommit();
    }

    private void updateCommit() {
        // The label is built from the done text, the number chosen and the limit, such as 3 of 9.
        // The button is disabled while nothing is chosen.
        mCommitBtn.setText(getString(R.string.mis_action_button_string, getString(R.string.mis_action_done),
                mResultList.size(), mCount));
        mCommitBtn.setEnabled(!mResultList.isEmpty());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts the camera cell, so it can be one more than the image's place in the
        // folder.
        PhotoPickerImage item = mCells.get(position);
        if (item.path == null) {
            openCamera();
        } else if (!mMulti) {
            // In single mode, mResultList is still empty here, so the result holds just this path.
            mResultList.add(item.path);
            finishWithResult();
        } else {
            Intent intent = new Intent(mContext, PhotoPagerActivity.class);
            intent.putExtra(PhotoPagerActivity.EXTRA_FLAG, PhotoPagerActivity.FLAG_CHOOSE);
            // The pager gets a copy of the folder's images, and the current index is looked up
            // among them, which removes the camera cell's offset.
            intent.putExtra(PhotoPagerActivity.EXTRA_IMAGE_LIST, new ArrayList<PhotoPickerImage>(mFolder.images));
            // The current selection and the limit go along, so the pager's choose mode starts from
            // what is already checked.
            intent.putExtra(PhotoPagerActivity.EXTRA_SELECT_LIST, mResultList);
            intent.putExtra(PhotoPagerActivity.EXTRA_CURRENT_ITEM, mFolder.images.indexOf(item));
            intent.putExtra(PhotoPagerActivity.EXTRA_DEFAULT_COUNT, mCount);
            startActivityForResult(intent, REQUEST_PREVIEW);
        }
    }

    private void openCamera() {
        // The file name is the current time in milliseconds; mkdirs ensures the directory exists
        // before the camera app writes there.
        File file = new File(PathUtil.getCameraPath(mContext), System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        mCameraPath = file.getAbsolutePath();
        // The camera app receives a content URI with write permission instead of a file path; the
        // authority must match the app's declared FileProvider, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(mContext, "com.hoinnet.android.cmcc.wear.fileProvider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_btn:
                finishWithResult();
                break;
            case R.id.folder_tv:
                // The popup lists each folder with its image count, such as Camera (12), in
                // mFolders order, so a row's position is also its folder's index.
                final ListPopupWindow popup = new ListPopupWindow(mContext);
                List<String> names = new ArrayList<String>();
                for (PhotoPickerFolder folder : mFolders) {
                    names.add(folder.name + " (" + folder.images.size() + ")");
                }
                popup.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, names));
                popup.setAnchorView(v);
                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        popup.dismiss();
                        showFolder(mFolders.get(position));
                    }
                });
                popup.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or preview leaves the picker open with its selection unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The shot counts only if a file now exists at the path the camera app was given.
        if (requestCode == REQUEST_CAMERA && mCameraPath != null && new File(mCameraPath).exists()) {
            mResultList.add(mCameraPath);
            finishWithResult();
        } else if (requestCode == REQUEST_PREVIEW && data != null) {
            // The preview's commit hands back the whole selection.
            mResultList = data.getStringArrayListExtra(EXTRA_RESULT);
            finishWithResult();
        }
    }

    private void finishWithResult() {
        Intent data = new Intent();
        // In single mode the list holds one path; in multi mode it holds the whole selection,
        // preselected paths included.
        data.putStringArrayListExtra(EXTRA_RESULT, mResultList);
        setResult(RESULT_OK, data);
        finish();
    }
}
