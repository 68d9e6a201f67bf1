/*
 * Shows either the user's fans or the accounts the user follows, chosen by the "fansOrFocus" extra
 * ("1" or "2"), with a search box and an alphabet side bar. Each onResume sends the list request;
 * the Gson-parsed reply goes to mData, and a worker thread fills each bean's sort letters and
 * sorts a copy. mHandler puts the sorted copy back into mData on the main thread and rebuilds
 * mList, the list the adapter shows, either as all of mData or as the matches for the current
 * search text. Typing filters mData into mList, the side bar scrolls to a letter's first row, and
 * the adapter's attention callback sends a follow request.
 */
package com.lanvofen.android.ferace.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.FriendListAdapter;
import com.lanvofen.android.ferace.entity.FriendBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.CharacterParser;
import com.lanvofen.android.ferace.utils.PinyinComparator;
import com.lanvofen.android.ferace.view.SideBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * @function 我的粉丝或者关注
 */

public class MyFansOrFocusActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Rows the adapter displays: either all of mData or the current search matches.
     */
    private List<FriendBean> mList = new ArrayList<FriendBean>();
    /**
     * Full sorted result of the last load; search always filters from this list.
     */
    private List<FriendBean> mData = new ArrayList<FriendBean>();
    private ListView listView;
    private FriendListAdapter mAdapter;
    private PinyinComparator pinyinComparator;
    private EditText edtSearch;
    private View ivClear;
    private CharacterParser characterParser;
    private SideBar sideBar;
    private TextView dialog;
    /**
     * Stays 1; with PAGESIZE at 10000, a single request asks for up to 10000 entries.
     */
    private int mCurPage = 1;
    private static int PAGESIZE = 10000;
    /**
     * -1 until a reply carries page.counts.
     */
    private int mCounts = -1;
    /**
     * Taken from the intent. It is sent to the server, picks the title in onCreate and, when "2",
     * makes remark names win over nicknames.
     */
    String fansOrFocus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_fans_focus);
        fansOrFocus = getIntent().getStringExtra("fansOrFocus");
        if (!TextUtils.isEmpty(fansOrFocus) && fansOrFocus.equals("1")) {
            initTitleBar(R.string.my_fans);
        } else if (!TextUtils.isEmpty(fansOrFocus) && fansOrFocus.equals("2")) {
            initTitleBar(R.string.my_attention);
            // Only in mode "2" is the right menu button shown, given an add icon and routed to
            // onClick.
            Button rightBtn = (Button) findViewById(R.id.menu_btn);
            rightBtn.setBackgroundResource(R.drawable.ic_yueba_add_d);
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setOnClickListener(this);
        }
        initView();
    }

    /**
     * 标题右边按钮的点击事件
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.menu_btn:
                //搜索好友
                intent = new Intent(mContext, SearchFriendActivity.class);
                startActivity(intent);
                break;
        }

    }

    /**
     * Both userid and targetid are the current user's id, so the list is always the user's own
     * fans or follows.
     */
    private void initData(String fansOrFocus) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", UserBean.getInstance().userid);
        params.put("targetid", UserBean.getInstance().userid);
        params.put("fansOrFocus", fansOrFocus);
        params.put("pageSize", String.valueOf(PAGESIZE));
        params.put("curPage", String.valueOf(mCurPage));
        NetWorkManager.getInstance().searchFansOrFocus(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        // retCode is read as a string, so a numeric 0 and a quoted "0" both match
                        // below.
                        String retCode = jo.optString("retCode");
                        JSONObject job = jo.optJSONObject("page");
                        // If the reply has no "page" object, job is null and this call throws; the
                        // catch swallows it and the list is left unchanged.
                        if (!job.isNull("counts")) {
                            mCounts = job.optInt("counts");
                        }

                        if ("0".equals(retCode)) {
                            // Gson turns the "data" text into FriendBean items. A missing list
                            // leaves mData holding the previous load.
                            List<FriendBean> tempList = new Gson().fromJson(jo.optString("data"),
                                    new TypeToken<List<FriendBean>>() {
                                    }.getType());
                            if (tempList != null) {
                                mData.clear();
                                mData.addAll(tempList);
                                // filledData sorts asynchronously, so mData stays unsorted until
                                // mHandler replaces it.
                                filledData();
                            }
                            // This refresh runs before the sort finishes; mHandler refreshes again
                            // with the sorted rows.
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

    private void filledData() {
        // The worker iterates its own copy, so later changes to mData on the main thread cannot
        // disturb the loop; the bean objects themselves are shared.
        final List<FriendBean> data = new ArrayList<FriendBean>(mData);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (FriendBean bean : data) {
                    // In mode "2" a non-empty remark name is the sort source, otherwise the
                    // nickname; search applies the same rule.
                    if (!TextUtils.isEmpty(bean.remarkname) && fansOrFocus.equals("2")){
                        bean.sortLetters = CharacterParser.convert(bean.remarkname);
                    }else {
                        bean.sortLetters = CharacterParser.convert(bean.nickname);
                    }

                }
                // pinyinComparator is set in initView, which runs in onCreate before any load can
                // finish.
                Collections.sort(data, pinyinComparator);
                // Views may only be touched on the main thread, so the worker only posts the
                // sorted copy. mHandler is created with the activity, on the main thread's looper,
                // applies it and refreshes the adapter there.
                mHandler.obtainMessage(0, data).sendToTarget();
            }
        }).start();

    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mData.clear();
            mData.addAll((List<FriendBean>) msg.obj);
            if (TextUtils.isEmpty(edtSearch.getText())) {
                mList.clear();
                mList.addAll(mData);
            } else {
                search(edtSearch.getText().toString());
            }
            mAdapter.notifyDataSetChanged();

        }
    };

    private void initView() {
        edtSearch = (EditText) findViewById(R.id.search_et);
        ivClear = findViewById(R.id.clear_iv);
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting null text fires onTextChanged with empty text, which restores the full
                // list.
                edtSearch.setText(null);
                ivClear.setVisibility(View.GONE);
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    ivClear.setVisibility(View.VISIBLE);
                } else {
                    ivClear.setVisibility(View.INVISIBLE);
                }
                // Any non-empty text filters; empty text shows every row of mData again.
                if (!TextUtils.isEmpty(s)) {
                    search(s.toString());
                } else {
                    mList.clear();
                    mList.addAll(mData);
                    mAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listView = (ListView) findViewById(R.id.frinds_lv);
        pinyinComparator = new PinyinComparator();
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The adapter returns -1 for a letter with no rows, and then the list does not
                // move.
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }

            }
        });
        mAdapter = new FriendListAdapter(mContext, mList);
        mAdapter.setOnClickListenerAttention(new FriendListAdapter.OnClickAttention() {
            @Override
            public void Attention(View view, FriendBean item) {
                attention(view, item);
            }
        });
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // When scrolling stops with the last row visible, the whole list is
                        // requested again from page 1.
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {//滑到底部
                            mCurPage = 1;
                            if (mCounts != -1) {
                            }
                            initData(fansOrFocus);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: //拖动
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }


    /**
     * A row matches when the keyword occurs in its display name, or when the name's converted
     * letters equal the keyword's first character, ignoring case. For "ab" the test letter is "a",
     * so a name converting to "A" matches even without "ab" in it. Callers pass only non-empty
     * text, so substring(0, 1) has a character to take.
     */
    private void search(String keyword) {
        String textWord = keyword.substring(0, 1);
        mList.clear();
        String name;
        for (FriendBean sortModel : mData) {
            if (!TextUtils.isEmpty(sortModel.remarkname) && fansOrFocus.equals("2")){
                name = sortModel.remarkname;
            }else {
                name = sortModel.nickname;
            }
            String textName = CharacterParser.convert(name);
            if (name.indexOf(keyword) != -1 || textName.equalsIgnoreCase(textWord)) {
                mList.add(sortModel);
            }
        }
        // Matches are sorted again because they are collected in mData's order but may be a
        // subset.
        Collections.sort(mList, pinyinComparator);
        mAdapter.updateListView(mList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData(fansOrFocus);
    }

    /**
     * 关注
     */
    private void attention(final View view, final FriendBean mBean) {
        if (mBean != null) {
            String type = "0";
            NetWorkManager.getInstance().focusOrCancel(UserBean.getInstance().userid, mBean.userid, type,
                    new RequestCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            if (object instanceof String) {
                                try {
                                    JSONObject jo = new JSONObject((String) object);
                                    String retCode = jo.optString("retCode");
                                    if ("0".equals(retCode)) {
                                        if ("0".equals(mBean.isFocus)) {
                                            view.setVisibility(View.GONE);
                                        } else if ("1".equals(mBean.isFocus)) {
                                            view.setVisibility(View.VISIBLE);
                                        }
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

    }
}
