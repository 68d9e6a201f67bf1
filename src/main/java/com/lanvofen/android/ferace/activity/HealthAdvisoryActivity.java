/*
 * Shows a paged list of health advisory articles from the server. Pull-to-refresh reloads page 1,
 * and stopping a scroll at the last row loads the next page until the server's page count is
 * reached. The refresh and scroll listeners and the request callbacks share mCurPage, isLoading,
 * mRequestId and mPageBean to track which page is wanted and whether a reply still counts. Tapping
 * a row opens WebViewActivity with that article's title and URL.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.HealthAdvisoryBean;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ActivityCollector;
import com.lanvofen.android.ferace.view.PullToRefreshLayout;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HealthAdvisoryActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    /**
     * Page size sent with every request.
     */
    public static final int PAGESIZE = 10;

    private PullToRefreshLayout refreshLayout;
    private ListView mListView;

    private CommonAdapter<HealthAdvisoryBean> mAdapter;
    /**
     * Backing list handed to the adapter; it is changed in place so notifyDataSetChanged picks up
     * the changes.
     */
    private ArrayList<HealthAdvisoryBean> mList = new ArrayList<HealthAdvisoryBean>();

    /**
     * Page metadata from the latest parsed reply; it stays null until one arrives, which blocks
     * load-more until then.
     */
    private PageBean mPageBean;
    /**
     * Page of the latest request; it is raised before a load-more and lowered again when that page
     * cannot be loaded.
     */
    private int mCurPage = 1;
    private boolean isLoading = false;
    /**
     * Each request captures the incremented value. Example: a load-more for page 3 gets id 5, then
     * a refresh gets id 6, so the page 3 reply sees 5 != 6 and is dropped without appending rows
     * or lowering mCurPage.
     */
    private int mRequestId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_advisory);
        initTitleBar(R.string.health_advisory);
        initView();
        initData();
    }

    private void initView() {
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);

        mListView = (ListView) findViewById(R.id.content_view);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mAdapter = new CommonAdapter<HealthAdvisoryBean>(mContext, mList, R.layout.item_health_advisory_layout) {
            @Override
            public void convert(ViewHolder holder, HealthAdvisoryBean item) {
                // The placeholder drawable is shown when the title image cannot be loaded.
                Glide.with(ActivityCollector.getActivity())
                        .load(item.titlePic)
                        .error(R.drawable.default_image_bg)
                        .into(holder.getImageView(R.id.icon_iv));
                holder.setTextView(R.id.title_tv, item.title);
                holder.setTextView(R.id.desc_tv, item.desction);
            }
        };
        mListView.setAdapter(mAdapter);
    }

    /**
     * isLoading lets only one request run at a time, and a refresh replaces any request in flight.
     * Both callbacks clear it, so a failed request does not block later ones.
     */
    private void initData() {
        // 判断是否正在请求数据，如果是则不继续请求
        if (isLoading) {
            return;
        }
        isLoading = true;
        final int page = mCurPage;
        final int requestId = ++mRequestId;

        NetWorkManager.getInstance().queryHealthInfoPage(mCurPage, PAGESIZE, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                if (requestId != mRequestId) {
                    return;
                }
                isLoading = false;
                refreshLayout.refreshFinish(0);
                try {
                    JSONObject jo = new JSONObject((String) obj);
                    int retCode = jo.optInt("retCode", -1);
                    String message = jo.optString("message");
                    Gson gson = new Gson();
                    // Parsed before retCode is checked, so totalPage always follows the latest
                    // reply that has a page object.
                    mPageBean = gson.fromJson(jo.getString("page"), PageBean.class);

                    if (retCode == 0) {
                        // A missing or empty data field can make tempList null, which the check
                        // below guards against.
                        List<HealthAdvisoryBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<HealthAdvisoryBean>>() {
                        }.getType());

                        // Page 1 replaces the list and later pages append to it. The page is the
                        // one the request was sent for.
                        if (page == 1) {
                            mList.clear();
                        }
                        if (tempList != null) {
                            mList.addAll(tempList);
                        }

                        mAdapter.notifyDataSetChanged();
                    } else {
                        // Example: a scroll raised mCurPage from 2 to 3 and page 3 was refused, so
                        // mCurPage returns to 2 and the next scroll to the end asks for page 3
                        // again.
                        if (page > 1) {
                            mCurPage--;
                        }
                        ToastUtils.show(mContext, message, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A refusal carries no "page" and lands here, so the page is not counted either.
                    if (page > 1) {
                        mCurPage--;
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {
                if (requestId != mRequestId) {
                    return;
                }
                isLoading = false;
                refreshLayout.refreshFinish(1);
                if (page > 1) {
                    mCurPage--;
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // isLoading is cleared so the in-flight check does not block the refresh; the new request
        // id makes any older reply be ignored.
        mCurPage = 1;
        isLoading = false;
        initData();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_FLING:
                break;
            case SCROLL_STATE_IDLE:
                // Loads more only when scrolling stops with the last row on screen.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (mPageBean == null) {
                        return;
                    }
                    // Example: with totalPage 3 and mCurPage 3, no further request is sent.
                    if (!isLoading && mCurPage < mPageBean.totalPage) {
                        mCurPage++;
                        initData();
                    }
                }
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes straight into the adapter's backing list.
        HealthAdvisoryBean bean = mList.get(position);
        jumpWebViewActivity(bean.title, bean.contentUrl);
    }

    private void jumpWebViewActivity(String title, String url) {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        // Title and URL are passed as extras named title and url.
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
