/*
 * Lists the current user's friends so they can be added to an appointment. Members passed in
 * "seleted" are marked as fixed, and other friends are toggled into seletes. The request uses
 * fansOrFocus "2" with one page of size 1000. filledData sorts the result on a worker thread and
 * then posts message 108 carrying mNubmer to mHandler. onClick joins the chosen ids with commas
 * and sends them to joinYueba; success returns RESULT_OK and closes.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.FriendBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.CharacterParser;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>Description: 约吧成员添加</p>
 */
public class YuebaMemberAddActivity extends YuebaMemberDisposeActivity<FriendBean> {
    private String mId;
    /**
     * Read from the "nubmer" extra, -1 if absent, and sent as arg1 of message 108.
     */
    private int mNubmer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids in "seleted" are existing members: they show the default check icon and ignore
        // toggle taps.
        List<String> users = getIntent().getStringArrayListExtra("seleted");
        mId = getIntent().getStringExtra("appointmentid");
        mNubmer = getIntent().getIntExtra("nubmer", -1);
        if (users != null) {
        	seleted.addAll(users);
        }
        button.setText(R.string.add);
        button.setVisibility(View.VISIBLE);
        
        initData();
    }
    
    public void initData() {
        HashMap<String, String> map = new HashMap<String, String>();
        // targetid and userid are both the current user; only the first page, with page size 1000,
        // is requested.
        map.put("targetid", UserBean.getInstance().userid);
        map.put("userid", UserBean.getInstance().userid);
        map.put("fansOrFocus", "2");
        map.put("pageSize", String.valueOf(1000));
        map.put("curPage", String.valueOf(1));
        
        NetWorkManager.getInstance().searchFansOrFocus(map, new RequestCallback() {
            
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            List<FriendBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<FriendBean>>(){}.getType());
                            if (tempList != null) {
                                filledData(tempList);
                            }
                            // filledData returns as soon as it starts its thread, so this notify
                            // runs before the sorted list is in place.
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            @Override
            public void onFail(ServerError error) {
                
            }
        });
    }

    @Override
    public CommonAdapter<FriendBean> getAdapter() {
        mAdapter = new CommonAdapter<FriendBean>(mContext, mList, R.layout.item_yueba_member_dispose) {
            
            @Override
            public void convert(ViewHolder holder, final FriendBean item) {
                // The letter header shows only on the row whose index equals the position
                // getPositionForSection returns for its sortLetters.
                int position = YuebaMemberAddActivity.this.mList.indexOf(item);
                int section = getPositionForSection(item.sortLetters);
                if (position == section) {
                    holder.getView(R.id.catalog_tv).setVisibility(View.VISIBLE);
                    holder.setTextView(R.id.catalog_tv, item.sortLetters);
                } else{
                    holder.getView(R.id.catalog_tv).setVisibility(View.GONE);
                }
                Glide.with((Context) YuebaMemberAddActivity.this.mContext)
                        .load(item.photoid)
                        .placeholder(R.drawable.ic_default_avatar)
                        .into(holder.getImageView(R.id.avatar_iv));
                // The remark name is shown when set, otherwise the nickname, which is the same
                // rule search and sorting use.
                if (TextUtils.isEmpty(item.remarkname)) {
                    holder.setTextView(R.id.username_tv, item.nickname);
                } else {
                    holder.setTextView(R.id.username_tv, item.remarkname);
                }
                
                // seleted is checked first, so an id in both sets shows as an existing member
                // rather than a new pick.
                if (seleted.contains(item.userid)) {
                    holder.setImageView(R.id.status_iv, R.drawable.mis_default_check);
                } else if (seletes.contains(item.userid)){
                    holder.setImageView(R.id.status_iv, R.drawable.mis_btn_selected);
                } else {
                    holder.setImageView(R.id.status_iv, R.drawable.mis_btn_unselected);
                }
                holder.getImageView(R.id.status_iv).setVisibility(View.VISIBLE);
                holder.getImageView(R.id.status_iv).setOnClickListener(new android.view.View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Toggling adds or removes the id in seletes; the button is enabled and
                        // black only while at least one id is picked.
                        if (!seleted.contains(item.userid)) {
                            if (seletes.contains(item.userid)) {
                                seletes.remove(item.userid);
                            } else {
                                seletes.add(item.userid);
                            }
                            button.setEnabled(!seletes.isEmpty());
                            button.setTextColor(seletes.isEmpty() ? Color.GRAY : Color.BLACK);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                holder.getView(R.id.layout).setOnClickListener(new android.view.View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // The profile screen receives the nickname even when a remark name is
                        // displayed.
                        Intent intent = new Intent(YuebaMemberAddActivity.this.mContext, FriendInformationActivity.class);
                        intent.putExtra("id", item.userid);
                        intent.putExtra("nick_name_key", item.nickname);
                        YuebaMemberAddActivity.this.mContext.startActivity(intent);
                    }
                });
            }
        };
        return mAdapter;
    }

    @Override
    public void search(String keyword) {
        // Search filters mUsers into mList with the same substring or converted-prefix rule as the
        // member screen, applied to the displayed name.
        mList.clear();
        String name = null;
        for (FriendBean item : mUsers) {
            if (TextUtils.isEmpty(item.remarkname)) {
                name = item.nickname;
            } else {
                name = item.remarkname;
            }
            if (name.indexOf(keyword) != -1 || CharacterParser.convert(name).startsWith(keyword)) {
                mList.add(item);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void filledData(final List<FriendBean> list) {
    	// Converting names and sorting run off the main thread. The sorted list replaces mUsers and
    	// mList on the main thread, and message 108 through mHandler announces it.
    	new Thread(new Runnable() {
    		
    		@Override
    		public void run() {
    			// This writes sortLetters on the same bean objects that were passed in, before
    			// pinyinComparator orders them.
    			for (FriendBean bean : list) {
    				// 汉字转换成拼音
    				String pinyin = CharacterParser.convert(TextUtils.isEmpty(bean.remarkname) ? bean.nickname : bean.remarkname);
    				// sortLetters holds the name's initial letter (or #), which is what
    				// pinyinComparator and the section headers receive.
    				bean.sortLetters = pinyin;
    			}
    			// 根据a-z进行排序源数据
    			Collections.sort(list, pinyinComparator);
    			showSorted(list);
    			
    			// what 108 identifies the message to mHandler; arg1 carries mNubmer.
    			Message message = new Message();
    			message.arg1 = mNubmer;
    			message.what = 108;
    			mHandler.sendMessage(message);
    		}
    	}).start();
    }
    
    @Override
	public void onClick(View v) {
    	// seletes [u1,u2,u3] becomes "u1,u2,u3"; an empty seletes yields "" and the request is
    	// still sent.
    	StringBuilder userids = new StringBuilder();
    	for (int i = 0; i < seletes.size(); i++) {
			if (i != 0) {
				userids.append(",");
			}
			userids.append(seletes.get(i));
		}
    	joinYueba(userids.toString());
	}
    
    private void joinYueba(String userids) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appointmentid", mId);
		// Unlike the self-join on the details screen, this request sends jointype "2", the others'
		// ids in userids, and the current user as byuserid.
		params.put("jointype", "2");
		params.put("userids", userids);
		params.put("byuserid", UserBean.getInstance().userid);
		
		NetWorkManager.getInstance().joinYueba(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object != null) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						if ("0".equals(retCode)) {
							// Success returns RESULT_OK and closes without a toast or broadcast.
							setResult(RESULT_OK);
							finish();
						} else {
							ToastUtils.showLong(mContext, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(ServerError error) {

			}
		});
	}
}
