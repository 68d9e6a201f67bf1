/*
 * Lets the user tick members of an appointment group, taken from the "users" intent extra, and
 * remove the ticked ones in one server request. The same beans go into mUsers, which search reads,
 * and mList, which the adapter shows; filledData sets their pinyin sortLetters off the main
 * thread, then sorts and signals mHandler. Tapping a status icon toggles the entry's id in seletes
 * and enables or greys the delete button. onClick joins those ids and sends them through
 * batchDeluser; a retCode of "0" finishes with RESULT_OK, and any other code toasts the server
 * message.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.YuebaDetailUserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.CharacterParser;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 约吧人员减员
 */
public class YuebaMemberSubActivity extends YuebaMemberDisposeActivity<YuebaDetailUserBean> {
    private String mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unchecked cast of a serialized extra; it is null when the caller sent no "users", and
        // then both lists stay empty.
        List<YuebaDetailUserBean> users = (List<YuebaDetailUserBean>) getIntent().getSerializableExtra("users");
        // Kept for the "appointmentid" request parameter in batchDeluser.
        mId = getIntent().getStringExtra("appointmentid");
        if (users != null) {
            // addAll copies references, so the sortLetters that filledData sets on these beans are
            // visible through both mUsers and mList.
            mUsers.addAll(users);
            mList.addAll(users);
            filledData(users);
        }
        // The base button becomes the delete action for the ticked members.
        button.setText(R.string.delete);
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public CommonAdapter<YuebaDetailUserBean> getAdapter() {
        mAdapter = new CommonAdapter<YuebaDetailUserBean>(mContext, mList, R.layout.item_yueba_member_dispose) {
            @Override
            public void convert(final ViewHolder holder, final YuebaDetailUserBean item) {
                // indexOf scans mList on every bind; the catalog header shows only when this row
                // sits at the index getPositionForSection returns for its sortLetters.
                int position = mList.indexOf(item);
                int section = getPositionForSection(item.sortLetters);
                if (position == section) {
                    holder.getView(R.id.catalog_tv).setVisibility(View.VISIBLE);
                    holder.setTextView(R.id.catalog_tv, item.sortLetters);
                } else {
                    holder.getView(R.id.catalog_tv).setVisibility(View.GONE);
                }
                Glide.with((Context) mContext)
                        .load(item.userphoto)
                        .placeholder(R.drawable.ic_default_avatar)
                        .into(holder.getImageView(R.id.avatar_iv));
                holder.setTextView(R.id.username_tv, item.username);
                // The current user's own row hides the selector with INVISIBLE, so the row keeps
                // its layout width but offers no tick for oneself.
                if (UserBean.getInstance().userid.equals(item.userid)) {
                    holder.getImageView(R.id.status_iv).setVisibility(View.INVISIBLE);
                } else {
                    // Selection is keyed by the bean's id, not its userid, because those id values
                    // are what batchDeluser sends.
                    if (seletes.contains(item.id)) {
                        holder.setImageView(R.id.status_iv, R.drawable.mis_btn_selected);
                    } else {
                        holder.setImageView(R.id.status_iv, R.drawable.mis_btn_unselected);
                    }
                    holder.getImageView(R.id.status_iv).setVisibility(View.VISIBLE);
                }
                holder.getImageView(R.id.status_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (seletes.contains(item.id)) {
                            seletes.remove(item.id);
                        } else {
                            seletes.add(item.id);
                        }
                        // The button is enabled and white only while at least one id is ticked;
                        // ticking one member and then unticking it returns it to grey and
                        // disabled.
                        button.setEnabled(!seletes.isEmpty());
                        button.setTextColor(seletes.isEmpty() ? Color.GRAY : Color.WHITE);
                        // Redraws every row so the changed icon shows.
                        mAdapter.notifyDataSetChanged();
                    }
                });
                holder.getView(R.id.layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the row body opens the member's profile, passing the userid and
                        // the display name.
                        Intent intent = new Intent(mContext, FriendInformationActivity.class);
                        intent.putExtra("id", item.userid);
                        intent.putExtra("nick_name_key", item.username);
                        mContext.startActivity(intent);
                    }
                });
            }
        };
        return mAdapter;
    }

    @Override
    public void filledData(final List<YuebaDetailUserBean> list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each username is converted once per fill and stored as the bean's sortLetters,
                // the key the comparator and section headers use.
                for (YuebaDetailUserBean info : list) {
                    String name = info.username;
                    String pinyin = CharacterParser.convert(name);
                    info.sortLetters = pinyin;
                }
                Collections.sort(list, pinyinComparator);
                showSorted(list);
                // Message 0 is sent only after sorting and showSorted finish on this worker
                // thread.
                mHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    public void search(String value) {
        // Rebuilds mList from the full mUsers set. An empty query matches everyone, because
        // indexOf("") returns 0.
        mList.clear();
        for (YuebaDetailUserBean item : mUsers) {
            String name = item.username;
            // Matches a substring of the raw name or a prefix of its converted form, so a query
            // can hit either the name or the start of its converted key.
            if (name.indexOf(value) != -1 || CharacterParser.convert(name).startsWith(value)) {
                mList.add(item);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Joins the ticked ids with commas and no trailing comma: ["a","b","c"] becomes "a,b,c",
        // and an empty selection gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < seletes.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(seletes.get(i));
        }
        batchDeluser(sb.toString());
    }

    private void batchDeluser(String ids) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appointmentid", mId);
        params.put("ids", ids);
        // The acting user's id is sent along with the appointment and the ids to remove.
        params.put("userid", UserBean.getInstance().userid);
        NetWorkManager.getInstance().batchDeluser(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object != null) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String code = jo.optString("retCode");
                        String retMessage = jo.optString("message");
                        // Only a retCode of exactly "0" counts as success; a missing retCode gives
                        // "" from optString and falls to the toast branch.
                        if ("0".equals(code)) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showLong(mContext, retMessage);
                        }
                    } catch (JSONException e) {
                        // A body that is not valid JSON is only logged, and the screen stays open.
                        e.printStackTrace();
                    }
                }
            }

            // Network failures give no feedback and leave the activity open.
            @Override
            public void onFail(ServerError serverError) {

            }
        });
    }
}
