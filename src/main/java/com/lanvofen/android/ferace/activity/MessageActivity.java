/*
 * Shows a list of message groups built in code, each labelled with a day name and holding message
 * entries. onCreate calls initView, initAdapter and initData in that order and attaches the
 * adapter only after that, so the first draw sees both groups. For each row the adapter sets the
 * day text and rebuilds the row's content area from messageList in initMessageChildView.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.MessageBean;
import com.lanvofen.android.ferace.entity.MessageChildBean;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity {
    private ListView messageListview;
    private List<MessageBean> mList = new ArrayList<>();
    private CommonAdapter<MessageBean> mAdapter;
    private LinearLayout mLayout;
    private LinearLayout layout;
    /**
     * Entries shared by every row. initMessageChildView reads indexes 0 and 1, so this list needs
     * at least two entries.
     */
    List<MessageChildBean> messageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initTitleBar(R.string.message);
        initView();
        initAdapter();
        // The adapter already holds mList, and filling it before setAdapter means no further
        // change notice is needed.
        initData();
        messageListview.setAdapter(mAdapter);
    }

    private void initData() {
        MessageBean bean = new MessageBean();
        bean.week = "星期一";

        MessageChildBean mBean = new MessageChildBean();
        mBean.messageVersion = "WL008有版本更新";
        mBean.messageTime = "2017-01-08 16:05";

        MessageBean bean1 = new MessageBean();
        bean1.week = "星期二";

        MessageChildBean mBean1 = new MessageChildBean();
        mBean1.messageVersion = "WL008有版本更新";
        mBean1.messageTime = "2017-01-08 16:05";
        mList.add(bean);
        mList.add(bean1);
        messageList.add(mBean);
        messageList.add(mBean1);
    }

    private void initAdapter() {
        mAdapter = new CommonAdapter<MessageBean>(mContext, mList, R.layout.item_message) {
            @Override
            public void convert(ViewHolder holder, MessageBean item) {
                // The first group hides its main_string view; the match uses equals against the
                // list's first element.
                if (item.equals(mList.get(0))) {
                    holder.getView(R.id.main_string).setVisibility(View.GONE);
                }
                holder.setTextView(R.id.tv_week_day, item.week);
                // mLayout has to point at the row being drawn before initMessageChildView fills
                // it.
                mLayout = (LinearLayout) holder.getView(R.id.layout_message_content);
                initMessageChildView();
            }
        };
        mAdapter.notifyDataSetChanged();
    }

    // 初始化每条消息的内容子条目项
    private void initMessageChildView() {
        // Builds a new container with two child rows, filled from messageList entries 0 and 1.
        LinearLayout layout = new LinearLayout(mContext);
        for (int i = 0; i < 2; i++) {
            // Inflated with no parent, so the wrap-content layout params are set by hand just
            // below.
            View childView = LayoutInflater.from(mContext).inflate(R.layout.item_message_child, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            childView.setLayoutParams(params);
            TextView messageVersion = (TextView) childView.findViewById(R.id.tv_version_update);
            TextView messageTime = (TextView) childView.findViewById(R.id.tv_version_time);
            messageVersion.setText(messageList.get(i).messageVersion);
            messageTime.setText(messageList.get(i).messageTime);
            layout.addView(childView);
        }
        // A redrawn row still holds the entries of its last draw, so it is filled from empty.
        mLayout.removeAllViews();
        mLayout.addView(layout);
    }

    private void initView() {
        messageListview = (ListView) findViewById(R.id.message_listview);
    }

}
