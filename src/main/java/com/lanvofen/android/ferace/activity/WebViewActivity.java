/*
 * Shows a web page inside the app, loaded either from an HTML string passed as "content" or from
 * the "url" extra, with an optional share button and a title bar that closes the screen. A
 * WebViewClient keeps link navigation inside the view. On each page start it reads the
 * callBackLast query parameter into mBackFinish, which onKeyDown uses to decide whether back steps
 * through page history or leaves the screen. When the starting url points at sport.html, the title
 * becomes a dropdown of sport types. Picking a type builds a new sport.html address for the
 * current device and loads it into the same view.
 */
package com.lanvofen.android.ferace.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.view.ProgressWebView;
import com.lanvofen.commcenter.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends BaseActivity {
    private ProgressWebView mWebView;
    private LinearLayout layout;
    /**
     * Holds the starting address. isSportsHistory and the share button read it, and it is not
     * updated as the view navigates.
     */
    private String url;
    /**
     * Set for each page by onPageStarted; when true, the back key skips the page history and falls
     * through to the default handling.
     */
    private boolean mBackFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        layout = (LinearLayout) findViewById(R.id.web_layout);

        String title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");

        Log.d(TAG, "onCreate: url=" + url);

        String content = getIntent().getStringExtra("content");

        boolean share = getIntent().getBooleanExtra("share", false);
        if (share) {
            // The share button is set up and shown only when the share extra is true, and it
            // shares the starting url, not the page currently displayed.
            Button button = findViewById(R.id.menu_btn);
            button.setBackgroundResource(R.drawable.btn_home_share_bg);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(url)) {
                        showShare(url);
                    }
                }
            });
            button.setVisibility(View.VISIBLE);
        }
        initTitleBar(title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initWebView();
        if (mWebView != null) {
            // Color 0 is fully transparent, so the layout background shows through.
            mWebView.setBackgroundColor(0);
            // Non-empty content takes priority over the url and is loaded as UTF-8 HTML with no
            // base URL.
            if (!TextUtils.isEmpty(content)) {
                mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            } else {
                mWebView.loadUrl(url);
            }
        }

        // The menu depends on the starting url alone, so it appears only when the screen opens on
        // a sport.html address.
        if (isSportsHistory()) {
            initSportsMenu();
        }
    }

    /**
     * 是否是运动历史记录选择界面
     *
     * @return boolean
     */
    private boolean isSportsHistory() {
        return url != null && url.contains("sport.html");
    }

    private void initWebView() {
        mWebView = findViewById(R.id.webview);
        mWebView.setWebViewClient(new MyWebViewClient());
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // For example, a page started at an address ending "?callBackLast=1" sets the flag, so
            // back leaves the screen. Any other value, or no parameter at all, clears it, so the
            // flag follows the most recently started page.
            String value = getValueByName(url, "callBackLast");
            if ("1".equals(value)) {
                mBackFinish = true;
            } else {
                mBackFinish = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Each reported load error shows a long toast.
            ToastUtils.showLong(WebViewActivity.this, R.string.load_fail);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // On the sports history screen the back key closes the screen rather than going back
        // through pages.
        if (isSportsHistory() && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else if (mWebView != null && !mBackFinish && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack(); // goBack()表示返回WebView的上一页面
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Takes the text after the first "?", or the whole url when there is none, and splits it on
     * "&". It returns the first pair that contains the name, with name= removed. For example,
     * "a?x=1&callBackLast=1" with callBackLast gives "1". When no pair matches, the result is an
     * empty string. Because the match tests containment, a pair whose key merely includes the name
     * also matches.
     */
    public String getValueByName(String url, String name) {
        String result = "";
        int index = url.indexOf("?");
        String temp = url.substring(index + 1);
        String[] keyValue = temp.split("&");
        for (String str : keyValue) {
            if (str.contains(name)) {
                result = str.replace(name + "=", "");
                break;
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // The view is hidden and its child views are removed before destroy, and all of this runs
        // before super.onDestroy.
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    private void showShare(String content) {
        // Initializes the share library on every tap. It then uses the app name for the title and
        // site, and the given address for the title link, text and link.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle(getString(com.lanvofen.android.R.string.app_name));
        oks.setTitleUrl(content);
        oks.setText(content);
        oks.setUrl(content);
        oks.setSite(getString(com.lanvofen.android.R.string.app_name));
        // 启动分享GUI
        oks.show(this);
    }

    private void initSportsMenu() {
        // rootLayout is the dropdown backdrop that holds the grid; tapping the title toggles it,
        // and tapping the backdrop hides it.
        final View rootLayout = findViewById(R.id.type_bg_rl);
        GridView typeGridView = (GridView) findViewById(R.id.type_lv);
        final TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        // A drawable below the title text marks the title as the menu trigger.
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.ic_menu_bottom));
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rootLayout.getVisibility() == View.VISIBLE) {
                    rootLayout.setVisibility(View.GONE);
                } else {
                    rootLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootLayout.setVisibility(View.GONE);
            }
        });
        // Type codes in display order: run, cycling, indoor run, hiking, swim, climbing. convert
        // maps each code to its icon and label, and a code with no case there keeps whatever the
        // item view already held.
        List<String> mTypeList = new ArrayList<>();
        mTypeList.add(String.valueOf(2));
        mTypeList.add(String.valueOf(4));
        mTypeList.add(String.valueOf(3));
        mTypeList.add(String.valueOf(1));
        mTypeList.add(String.valueOf(8));
        mTypeList.add(String.valueOf(7));
        CommonAdapter<String> mTypeAdapter = new CommonAdapter<String>(mContext, mTypeList, R.layout.item_history_record_type) {
            @Override
            public void convert(final ViewHolder holder, final String item) {
                int type = ContextUtil.toInt(item);
                holder.getImageView(R.id.type_iv).setVisibility(View.VISIBLE);
                switch (type) {
                    case 2:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_run);
                        holder.setTextView(R.id.type_tv, R.string.run);
                        break;
                    case 4:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_circle);
                        holder.setTextView(R.id.type_tv, R.string.cycling);
                        break;
                    case 3:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_innor_run);
                        holder.setTextView(R.id.type_tv, R.string.indoor_run);
                        break;
                    case 1:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_hiking);
                        holder.setTextView(R.id.type_tv, R.string.hiking);
                        break;
                    case 7:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_mountaineer);
                        holder.setTextView(R.id.type_tv, getResources().getString(R.string.climbing));
                        break;
                    case 8:
                        holder.setImageView(R.id.type_iv, R.mipmap.ic_type_swiming);
                        holder.setTextView(R.id.type_tv, R.string.swim);
                        break;
                    default:
                        break;
                }
                holder.getView(R.id.type_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens when the user has no deviceBean, since the address needs
                        // its sn.
                        if (UserBean.getInstance().deviceBean != null) {
                            StringBuilder url = new StringBuilder();
                            url.append("http://sports-host.example/watch4g");
                            // The path chooses the Chinese or the English page from the context's
                            // language check. The sn, the chosen type code and the current time in
                            // milliseconds are then appended as query parameters, and the time
                            // makes each address different.
                            if (ContextUtil.isZh(getApplicationContext())) {
                                url.append("/app/yidongsport/sport.html?sn=");
                            } else {
                                url.append("/en/app/yidongsport/sport.html?sn=");
                            }
                            url.append(UserBean.getInstance().deviceBean.sn)
                                    .append("&sportType=").append(item)
                                    .append("&time=").append(System.currentTimeMillis());
                            // The title takes the tapped item's label so it names the chosen
                            // sport, and the menu closes once the new page has been requested.
                            tvTitle.setText(holder.getTextView(R.id.type_tv).getText().toString());
                            mWebView.loadUrl(url.toString());
                            rootLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
        typeGridView.setAdapter(mTypeAdapter);


    }
}
