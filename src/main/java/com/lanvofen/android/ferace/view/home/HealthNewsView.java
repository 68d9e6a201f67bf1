/*
 * Home-screen card that lists health advisory items in a ListView backed by mList, which the
 * anonymous CommonAdapter reads. setListData replaces the contents of mList and switches between
 * the list and an empty-text view. Tapping a row opens WebViewActivity with that item's title and
 * contentUrl. The more button opens the same activity with a fixed title and a URL taken from
 * MainActivity. Both taps are ignored while ContextUtil.isFastClick returns true.
 */
package com.lanvofen.android.ferace.view.home;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.MainActivity;
import com.lanvofen.android.ferace.activity.WebViewActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.HealthAdvisoryBean;
import com.lanvofen.android.ferace.utils.ActivityCollector;
import com.lanvofen.android.ferace.utils.ContextUtil;

import java.util.ArrayList;
import java.util.List;

public class HealthNewsView extends LinearLayout {

    private ListView mListView;
    private TextView tvEmpty;
    private CommonAdapter<HealthAdvisoryBean> mAdapter;
    /**
     * The adapter is built on this exact list object. It must therefore be changed in place with
     * clear and addAll, not reassigned, or the adapter keeps showing the old list.
     */
    private ArrayList<HealthAdvisoryBean> mList = new ArrayList();

    public HealthNewsView(Context context,  @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HealthNewsView(Context context) {
        this(context, null);
    }

    private void initViews(Context context) {
        // The layout is inflated with a null root and then added with MATCH_PARENT params, so the
        // params of its own root element are not used.
        View view = inflate(context, R.layout.layout_health_news_view, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        tvEmpty = (TextView) view.findViewById(R.id.empty_tv);
        mListView = (ListView) view.findViewById(R.id.content_view);
        mAdapter = new CommonAdapter<HealthAdvisoryBean>(context,mList,R.layout.item_health_advisory_layout) {
            @Override
            public void convert(ViewHolder holder, final HealthAdvisoryBean item) {
                ImageView imageView = holder.getImageView(R.id.icon_iv);
                // A row with no titlePic hides its image. Otherwise Glide loads the image and
                // falls back to default_image_bg if loading fails. Visibility is set in both
                // branches, so each row's state depends only on its own item.
                if (TextUtils.isEmpty(item.titlePic)) {
                    imageView.setVisibility(GONE);
                } else {
                    imageView.setVisibility(VISIBLE);

                    Glide.with(ActivityCollector.getActivity()).load(item.titlePic).error(R.drawable.default_image_bg).into(holder.getImageView(R.id.icon_iv));
                }
                holder.setTextView(R.id.title_tv, item.title);
                // Only the first 10 characters of createTime are shown. Shorter values are shown
                // whole, and a missing value shows an empty date.
                if (!TextUtils.isEmpty(item.createTime) && item.createTime.length() >= 10)
                    holder.setTextView(R.id.desc_tv, item.createTime.substring(0,10));
                else
                    holder.setTextView(R.id.desc_tv, TextUtils.isEmpty(item.createTime) ? "" : item.createTime);
                // A new listener is attached on every bind and captures this row's item, so a tap
                // opens the entry the row currently shows.
                holder.getConvertView().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ContextUtil.isFastClick())
                           jumpWebViewActivity(item.title,item.contentUrl);
                    }
                });
            }
        };
        mListView.setAdapter(mAdapter);
        view.findViewById(R.id.more_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ContextUtil.isFastClick()){
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra("title", getContext().getString(R.string.health_advisory));
                    // The URL comes from getHealthNewUrl only when the hosting context is a
                    // MainActivity. In any other context the "url" extra is an empty string.
                    intent.putExtra("url", getContext() instanceof MainActivity ? ((MainActivity) getContext()).getHealthNewUrl() : "");
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public void setListData(List<HealthAdvisoryBean> listData) {
        mList.clear();
        // Null and empty input both show tvEmpty and hide the list. The clear above has already
        // emptied mList.
        if (listData == null || listData.size() == 0) {
            tvEmpty.setVisibility(VISIBLE);
            mListView.setVisibility(GONE);
        } else {
            tvEmpty.setVisibility(GONE);
            mListView.setVisibility(VISIBLE);
            // New items are copied into the shared list before the adapter is notified, so the
            // rows rebuild from the new data.
            mList.addAll(listData);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mList.clear();
        // mList stays the adapter's list after detach, so setListData can refill it later.
    }

    /**
     * Uses the same "title" and "url" extra keys as the more button, so WebViewActivity reads both
     * launches the same way.
     */
    private void jumpWebViewActivity(String title,String url){
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        getContext().startActivity(intent);
    }
}
