/*
 * Lists the members of an appointment group, sorted by pinyin, so the current admin can hand the
 * admin role to one of them. The members come from the "users" intent extra and are copied into
 * mUsers for searching and into mList for display. filledData computes sort keys on a background
 * thread. Tapping a row shows a confirmation dialog naming that member; confirming sends
 * adminUserId and the chosen entry's id through attornAppointment. A retCode of "0" finishes with
 * RESULT_OK; other codes toast the server message.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.YuebaDetailUserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.CharacterParser;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转让群主
 */
public class YuebaMemberTransferActivity extends YuebaMemberDisposeActivity<YuebaDetailUserBean> {
    private String adminUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar(R.string.choose_new_master);
        List<YuebaDetailUserBean> users = (List<YuebaDetailUserBean>) getIntent().getSerializableExtra("users");
        // The current admin's id, sent as "appointmentuserid" in the transfer request.
        adminUserId = getIntent().getStringExtra("adminUserId");
        if (users != null) {
            // Both lists hold the same bean references, so the sortLetters written by filledData
            // appear in each.
            mUsers.addAll(users);
            mList.addAll(users);
            filledData(users);
        }
    }

    /**
     * The shared base button has no action on this screen; a transfer starts only from a row tap.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public CommonAdapter<YuebaDetailUserBean> getAdapter() {
        mAdapter = new CommonAdapter<YuebaDetailUserBean>(mContext, mList, R.layout.item_yueba_member_dispose) {
            @Override
            public void convert(final ViewHolder holder, final YuebaDetailUserBean item) {
                // The header letter is shown only on the row whose index matches
                // getPositionForSection for its sortLetters, which marks the first row of each
                // letter group.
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
                // Every row, including the current user's, can be tapped to start a transfer.
                holder.getView(R.id.layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The confirmation text is a formatted string with the member's display
                        // name inserted.
                        DialogUtil.showMsgDialog(YuebaMemberTransferActivity.this, getString(R.string.transfer_yueba_admin_limit_v, item.username), new DialogUtil.DialogClickListener() {
                            @Override
                            public void onPositiveClickEd(Dialog dialog, String text) {

                            }

                            @Override
                            public void onPositiveClick(Dialog dialog) {
                                // Sends the entry's id, not its userid, as the new admin. The
                                // dialog closes right away, without waiting for the response.
                                attornAppointment(item.id);
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        });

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
                // Sets each bean's sortLetters from its converted username before sorting, because
                // the comparator and section lookup read that field.
                for (YuebaDetailUserBean info : list) {
                    String name = info.username;
                    String pinyin = CharacterParser.convert(name);
                    info.sortLetters = pinyin;
                }
                Collections.sort(list, pinyinComparator);
                showSorted(list);
                // Signals mHandler only after sorting and showSorted have run on this worker
                // thread.
                mHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    public void search(String value) {
        // Rebuilds the visible list from mUsers. A name matches if it contains the query or if its
        // converted form starts with it, so an empty query keeps everyone.
        mList.clear();
        for (YuebaDetailUserBean item : mUsers) {
            String name = item.username;
            if (name.indexOf(value) != -1 || CharacterParser.convert(name).startsWith(value)) {
                mList.add(item);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void attornAppointment(String id) {
        HashMap<String, String> params = new HashMap<>();
        // The current admin is the source and the tapped member is the target.
        params.put("appointmentuserid", adminUserId);
        params.put("toappointmentuserid", id);
        NetWorkManager.getInstance().attornAppointment(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object != null) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String code = jo.optString("retCode");
                        String retMessage = jo.optString("message");
                        // Success needs retCode "0". Anything else, including a missing code
                        // (optString gives ""), toasts the message.
                        if ("0".equals(code)) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showLong(mContext, retMessage);
                        }
                    } catch (JSONException e) {
                        // An unparsable body is only logged, so the screen stays open.
                        e.printStackTrace();
                    }
                }
            }

            // Failures are ignored, and the user gets no message.
            @Override
            public void onFail(ServerError serverError) {

            }
        });
    }
}
