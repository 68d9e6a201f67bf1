/*
 * Shows the current user's recent one-to-one chats and reloads them from the server on demand.
 * initData requests page 1 with up to 1000 entries. It replaces the contents of mList with the
 * result, formats each send time, and notifies the adapter, which draws the avatar, display name,
 * last-message preview, unread badge and time. Reloads come from pull-to-refresh and from the
 * "ferace_action_change_chat" broadcast, which is registered in onCreate and unregistered in
 * onDestroy. Tapping a row opens ChatActivity for that contact. Closing the screen sets the
 * "_new_single_chat" preference to false.
 */
package com.lanvofen.android.ferace.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.SingleChatListBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DateUtils;
import com.lanvofen.android.ferace.utils.SmileUtils;
import com.lanvofen.android.ferace.view.PullToRefreshLayout;
import com.lanvofen.commcenter.utils.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SingleChatListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private PullToRefreshLayout refreshLayout;
    private ListView listView;

    /**
     * Filled in place by clear and addAll, never reassigned. The same list object is handed to the
     * adapter and indexed by onItemClick.
     */
    private List<SingleChatListBean> mList = new ArrayList<>();
    private CommonAdapter<SingleChatListBean> mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_chat_list);

        initTitleBar(R.string.msg_list);

        // initView must run first, because initAdapter attaches the adapter to listView and
        // initData's callback finishes refreshLayout.
        initView();

        initAdapter();

        initData();

        register();
    }

    private void initView() {
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
    }

    private void initAdapter() {
        mAdapter = new CommonAdapter<SingleChatListBean>(mContext, mList, R.layout.item_yueba_list) {
            @Override
            public void convert(ViewHolder holder, SingleChatListBean item) {
                Glide.with(mContext).load(item.photoid).error(R.drawable.ic_default_avatar).into(holder.getImageView(R.id.friend_head_iv));

                // A non-empty remark name wins over the nickname; onItemClick uses the same rule
                // for the chat title.
                String name = TextUtils.isEmpty(item.remarkname) ? item.nickname : item.remarkname;
                holder.setTextView(R.id.username_tv, name);

                // When the current user sent the last message, the preview names the user instead.
                // The title has already been set, so only the voice and image previews use this
                // name.
                if (item.sendid.equals(UserBean.getInstance().userid)) {
                    name = UserBean.getInstance().userName;
                }

                // Type "1" and "2" show a templated voice or image preview, "3" shows the content
                // converted by SmileUtils into a Spannable, and any other type shows an empty
                // preview.
                if ("1".equals(item.type)) {
                    holder.setTextView(R.id.message_tv, getString(R.string.name_voice, name));
                } else if ("2".equals(item.type)) {
                    holder.setTextView(R.id.message_tv, getString(R.string.name_image, name));
                } else if ("3".equals(item.type)) {
                    Spannable span = SmileUtils.getSmiledText(mContext, item.content);
                    holder.getTextView(R.id.message_tv).setText(span, TextView.BufferType.SPANNABLE);
                } else {
                    holder.setTextView(R.id.message_tv, "");
                }

                // The string count is parsed for the comparison, but the raw string is displayed:
                // "5" shows 5, "150" shows "...", "0" hides the badge.
                int count = ContextUtil.toInt(item.unreadcount);
                if (count > 0) {
                    if (count > 99) { // 最大显示99
                        holder.setTextView(R.id.message_count_tv, "...");
                    } else {
                        holder.setTextView(R.id.message_count_tv, item.unreadcount);
                    }
                    holder.getView(R.id.message_count_tv).setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space, so rows keep the same
                    // layout.
                    holder.getView(R.id.message_count_tv).setVisibility(View.INVISIBLE);
                }

                holder.setTextView(R.id.tv_time, item.time);

            }
        };

        listView.setAdapter(mAdapter);
    }

    private void initData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", UserBean.getInstance().userid);
        // Only this single page is requested; no further pages are fetched.
        params.put("curPage", "1");
        params.put("pageSize", "1000");

        NetWorkManager.getInstance().getRecentlyContacts(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                // The refresh indicator stops with 0 on any successful response, even one whose
                // retCode is not "0"; onFail stops it with 1.
                refreshLayout.refreshFinish(0);
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        // Only retCode "0" touches the list; other codes leave the current rows
                        // unchanged.
                        if ("0".equals(retCode)) {

                            List<SingleChatListBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<SingleChatListBean>>(){}.getType());

                            // The list is cleared even when data is null or empty, so an empty
                            // result empties the screen.
                            mList.clear();
                            if (tempList != null && tempList.size() > 0) {
                                for (SingleChatListBean item: tempList) {
                                    // If the formatted time is empty, item.time keeps whatever
                                    // value Gson parsed.
                                    String time = DateUtils.getPlazaTimeString(mContext, item.sendtime);
                                    if (!TextUtils.isEmpty(time)) {
                                        item.time = time;
                                    }
                                }
                                mList.addAll(tempList);
                            }

                            mAdapter.notifyDataSetChanged();
                            if (!mList.isEmpty()) {
                                // After a reload the list scrolls back to the first row, but only
                                // when it has rows.
                                listView.setSelection(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFail(ServerError error) {
                refreshLayout.refreshFinish(1);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position indexes mList directly.
        SingleChatListBean item = mList.get(position);
        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.putExtra("id", item.userid);
        // The contact's userid and display name go to ChatActivity as the "id" and "name" extras.
        intent.putExtra("name", TextUtils.isEmpty(item.remarkname) ? item.nickname : item.remarkname);
        intent.putExtra("chatType", 1);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        initData();
    }

    @Override
    protected void onDestroy() {
        // The flag is written before super.onDestroy while mContext is still in use.
        SPUtils.setBooleanValue(mContext, "_new_single_chat", false);
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any broadcast with this action triggers a full reload from the server.
            if (intent.getAction().equals("ferace_action_change_chat")) {
                initData();
            }
        }
    };

    /**
     * This registration is paired with unregisterReceiver in onDestroy.
     */
    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ferace_action_change_chat");
        registerReceiver(mReceiver, intentFilter);
    }
}
