/*
 * Shows the download page of the Me screen as rows for dial download, application management and
 * music download. The activity itself listens for clicks on all three rows. A single switch on the
 * clicked view's id decides which activity to start, using mContext as the launching context.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;

/**
 * Desc: 我界面-下载界面
 */
public class DownloadTableActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DownloadTableActivity";
    private RelativeLayout mDownloadDataRl;//表盘下载
    private RelativeLayout mApplicationManagementsRl;//应用管理
    private RelativeLayout mMusicDownloadsRl;//音乐下载

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_table);
        initTitleBar(getString(R.string.download_data));
        initView();
    }

    private void initView() {
        mDownloadDataRl = (RelativeLayout) findViewById(R.id.download_data_rl);
        mApplicationManagementsRl = (RelativeLayout) findViewById(R.id.application_managements_rl);
        mMusicDownloadsRl = (RelativeLayout) findViewById(R.id.music_downloads_rl);
        mDownloadDataRl.setOnClickListener(this);
        mApplicationManagementsRl.setOnClickListener(this);
        mMusicDownloadsRl.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the dial-download and application-management ids start an activity. Any other id
        // leaves the switch without action.
        switch (view.getId()){
            case R.id.download_data_rl://表盘下载
                startActivity(new Intent(mContext,DialPlateDownloadActivity.class));
                break;

                case R.id.application_managements_rl://应用管理
                    startActivity(new Intent(mContext,ApplicationManagementActivity.class));
                    break;

        }



    }
}
