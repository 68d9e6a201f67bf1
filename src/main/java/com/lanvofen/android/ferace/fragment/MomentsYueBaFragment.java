/*
 * Shows the user's chat list, loaded in a single request without paging. Each row shows an avatar,
 * a message preview chosen by message type, an unread badge and a time. Every successful reply
 * replaces the whole list and then tells the optional EmptyDataCallback whether the list is empty.
 * The list reloads on pull-to-refresh, on a change broadcast, and on a new-chat-message broadcast
 * whose chat type is 2. Tapping a row opens the chat screen and reports status 2 to the optional
 * MessageStatusListener.
 */
package com.lanvofen.android.ferace.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.ChatActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.MomentsYuebaBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.interfaces.MessageStatusListener;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DateUtils;
import com.lanvofen.android.ferace.utils.SmileUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.PullToRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 描述：约吧
 */
public class MomentsYueBaFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    /**
     * Root view inflated in onCreateView; initView looks up its children from it.
     */
    private View mView;

    /**
     * Shared with the adapter; every successful reply clears and refills it in place.
     */
    private List<MomentsYuebaBean> mList = new ArrayList<MomentsYuebaBean>();

    private CommonAdapter<MomentsYuebaBean> mAdapter;

    private ListView listView;
    private PullToRefreshLayout refreshLayout;

    /**
     * Optional; when it is null, the empty-state report is skipped.
     */
    private EmptyDataCallback mCallback;

    public void setMomentsYueBaFragmentEmptyDataCallback(EmptyDataCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_yueba, null);
        return mView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // The request starts before initAdapter runs, and the reply handler relies on mAdapter
        // being set when it runs.
        initData(true);
        initAdapter();
        register();
    }

    private void initView() {
        refreshLayout = (PullToRefreshLayout) mView.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        listView = (ListView) mView.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
    }

    private void initAdapter() {

        mAdapter = new CommonAdapter<MomentsYuebaBean>(getActivity(), mList, R.layout.item_yueba_list) {
            @Override
            public void convert(ViewHolder holder, final MomentsYuebaBean item) {
                // Falls back to the default avatar when the photo fails to load.
                Glide.with(getActivity()).load(item.photourl).error(R.drawable.ic_default_avatar).into(holder.getImageView(R.id.friend_head_iv));
                holder.setTextView(R.id.username_tv, item.name);
                // Types "1" and "2" show a voice or image label with the username. Only type "3"
                // shows the text content, with smileys rendered. Any other type clears the message
                // text, which a recycled row would otherwise keep.
                if ("1".equals(item.type)) {
                    holder.setTextView(R.id.message_tv, getString(R.string.name_voice, item.username));
                } else if ("2".equals(item.type)) {
                    holder.setTextView(R.id.message_tv, getString(R.string.name_image, item.username));
                } else if ("3".equals(item.type)) {
                    String content = getString(R.string.name_v, item.username, item.content);
                    Spannable span = SmileUtils.getSmiledText(getActivity(), content);
                    holder.getTextView(R.id.message_tv).setText(span, TextView.BufferType.SPANNABLE);
                } else {
                    holder.setTextView(R.id.message_tv, "");
                }
                // Badge examples: "5" shows 5, "150" shows "...", and 0 hides the badge. INVISIBLE
                // keeps the badge's space in the row layout.
                int count = ContextUtil.toInt(item.notreadcount);
                if (count > 0) {
                    if (count > 99) {
                        holder.setTextView(R.id.message_count_tv, "...");
                    } else {
                        holder.setTextView(R.id.message_count_tv, item.notreadcount);
                    }
                    holder.getView(R.id.message_count_tv).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.message_count_tv).setVisibility(View.INVISIBLE);
                }
                // Holds the formatted talk time from initData, or the parsed value if formatting
                // gave nothing.
                holder.setTextView(R.id.tv_time, item.time);
                // The message view is made visible again on every bind, because rows are recycled.
                holder.getTextView(R.id.message_tv).setVisibility(View.VISIBLE);
                String content = getString(R.string.name_v, item.username, item.content);
                // When the formatted string is exactly ":", the message text is cleared after the
                // type-based text above was set.
                if (":".equals(content)) {
                    holder.getTextView(R.id.message_tv).setText(null);
                }
            }
        };

        listView.setAdapter(mAdapter);
    }

    /**
     * Has no in-flight guard, so each call sends its own request. stick scrolls the list back to
     * the top after the data is shown.
     */
    public void initData(final boolean stick) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", UserBean.getInstance().userid);

        NetWorkManager.getInstance().queryMyYuebaList(params, new RequestCallback() {

            @Override
            public void onSuccess(Object object) {
                // The refresh animation ends before parsing, so it stops even when the reply
                // cannot be parsed.
                refreshLayout.refreshFinish(0);
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");

                        if ("0".equals(retCode)) {
                            List<MomentsYuebaBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<MomentsYuebaBean>>() {
                            }.getType());
                            // The whole list is replaced on every successful reply, because this
                            // list has no paging.
                            mList.clear();
                            if (tempList != null && tempList.size() > 0) {
                                for (MomentsYuebaBean item : tempList ) {
                                    TimeUtils.dateTimeToHourMinute(item.talktime);
                                    // The display time is stored only when formatting returns
                                    // text; otherwise the time keeps the value Gson parsed.
                                    String time = DateUtils.getPlazaTimeString(mActivity, item.talktime);
                                    if (!TextUtils.isEmpty(time)) {
                                        item.time = time;
                                    }
                                }
                                mList.addAll(tempList);
                            }

                            mAdapter.notifyDataSetChanged();
                            // 如果数据不为空且需要恢复位置到头部
                            if (!mList.isEmpty() && stick) {
                                // 恢复listView的位置
                                listView.setSelection(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs after every successful reply, including a non-zero retCode or a parse
                // error, and reports the list as it now stands.
                if (mCallback != null) {
                    mCallback.showRecomment(mList.isEmpty());
                }
            }

            @Override
            public void onFail(ServerError error) {
                // A failed request leaves the list as it is and does not notify the empty-data
                // callback.
                refreshLayout.refreshFinish(1);
            }
        });
    }

    /**
     * Told after each successful load whether the list ended up empty.
     */
    public interface EmptyDataCallback {
        void showRecomment(boolean isEmptyData);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mList directly because the adapter is built on it.
        MomentsYuebaBean item = mList.get(position);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("id", item.id);
        intent.putExtra("name", item.name);
        // Chat type 2 is also the _chat_type value that triggers a reload in mReceiver.
        intent.putExtra("chatType", 2);
        startActivity(intent);
        if (mMessageStatusListener != null) {
            // Reports status 2 after the chat screen has been started.
            mMessageStatusListener.updateMessageStatus(2);
        }
    }

    @Override
    public void onRefresh() {
        initData(true);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ferace_action_change_yueba")) {
                initData(true);
            } else if (action.equals("ferace_action_new_chat_msg")) {
                // Only new messages whose _chat_type is 2 reload the list; any other type is
                // ignored.
                if (intent != null && intent.hasExtra("_chat_type") && intent.getIntExtra("_chat_type", -1) == 2) {
                    initData(true);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onActivityCreated.
        getActivity().unregisterReceiver(mReceiver);
    }

    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_change_yueba");
        filter.addAction("ferace_action_new_chat_msg");
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * Optional; when it is null, row taps only open the chat screen.
     */
    private MessageStatusListener mMessageStatusListener;


    public void setMessageStatusListener(MessageStatusListener messageStatusListener) {
        mMessageStatusListener = messageStatusListener;
    }
}
