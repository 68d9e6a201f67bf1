/*
 * Shows the current user's friend list, loaded in one request of up to 1000 entries, sorted by
 * pinyin letters and searchable by name. A reply fills mData, and filledData computes sort letters
 * and sorts a copy on a worker thread, then copies the result into both mData and mList on the
 * handler's thread. mData holds the full list and mList is what the adapter shows. Typing filters
 * mData into mList, clearing the text restores mList from mData, and the side bar jumps to a
 * letter's first row. Pull-to-refresh repeats the load.
 */
package com.lanvofen.android.ferace.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.adapter.FriendListAdapter;
import com.lanvofen.android.ferace.entity.FriendBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.CharacterParser;
import com.lanvofen.android.ferace.utils.PinyinComparator;
import com.lanvofen.android.ferace.view.PullToRefreshLayout;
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

public class MomentsFriendFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener{
    private View mView;
    private ListView listView;
    private TextView dialog;
    private PullToRefreshLayout refreshLayout;
    private FriendListAdapter mAdapter;
    private SideBar sideBar;
    private PinyinComparator pinyinComparator;
    private EditText edtSearch;
    private View ivClear;
    /**
     * The list shown by the adapter, which is either everything or the search matches.
     */
    private List<FriendBean> mList = new ArrayList<>();
    /**
     * The full list from the last successful load. Search filters read from it.
     */
    private List<FriendBean> mData = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_friend,null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
    }

    /**
     * Both userid and targetid are the current user, with fansOrFocus "2". Everything is fetched
     * as a single page of up to 1000 entries, so no paging follows.
     */
    private void initData() {


        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", UserBean.getInstance().userid);
        params.put("targetid", UserBean.getInstance().userid);
        params.put("fansOrFocus", "2");
        params.put("pageSize", String.valueOf(1000));
        params.put("curPage", String.valueOf(1));
        NetWorkManager.getInstance().searchFansOrFocus(params, new RequestCallback() {
            @Override
            public void onSuccess(Object response) {
                // 0: 刷新成功
                refreshLayout.refreshFinish(0);

                // A reply that is not a String is ignored, apart from ending the refresh above.
                if (response instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String)response);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            List<FriendBean> tempList = new Gson().fromJson(jo.optString("data"),
                                    new TypeToken<List<FriendBean>>() {}.getType());
                            // A null data list leaves the old entries in place.
                            if (tempList != null) {
                                mData.clear();
                                mData.addAll(tempList);
                                filledData();
                            }
                            // The adapter shows mList, which changes only when filledData's posted
                            // runnable runs later.
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError serverError) {
                // 1: 刷新失败
                refreshLayout.refreshFinish(1);
            }
        });
    }


    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates the
     * fragment. The runnable posted by filledData runs there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Fills sortLetters for every entry before sorting a copy of mData on a worker thread. It then
     * replaces mData and mList with the sorted list on the main thread, which drops any active
     * search filter.
     */
    private void filledData() {
        final List<FriendBean> sorted = new ArrayList<>(mData);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The copy is shallow, so each sortLetters value is written onto the same objects
                // that mData and mList already hold.
                for (FriendBean bean : sorted) {
                    bean.sortLetters = CharacterParser.convert(bean.nickname);
                }
                Collections.sort(sorted, pinyinComparator);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mData.clear();
                        mData.addAll(sorted);
                        mList.clear();
                        mList.addAll(sorted);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();

    }

    /**
     * initView runs before initData in onActivityCreated, so refreshLayout and mAdapter exist when
     * the load callback uses them.
     */
    private void initView() {
        refreshLayout  = (PullToRefreshLayout) mView.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        edtSearch = (EditText) mView.findViewById(R.id.search_et);
        ivClear = mView.findViewById(R.id.clear_iv);
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtSearch.setText(null);
                ivClear.setVisibility(View.GONE);
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    ivClear.setVisibility(View.VISIBLE);
                } else {
                    ivClear.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(s)) {
                    search(s.toString());
                } else {
                    // Empty text restores the full list without sorting it again, because mData
                    // already holds the order set by filledData.
                    mList.clear();
                    mList.addAll(mData);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        listView = (ListView)mView.findViewById(R.id.frinds_lv);
        pinyinComparator = new PinyinComparator();
        sideBar = (SideBar)mView.findViewById(R.id.sidrbar);
        dialog = (TextView)mView.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The first character of the touched letter picks the section. -1 means no entry
                // has that letter, and the list then stays where it is.
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if(position != -1){
                    listView.setSelection(position);
                }
            }
        });
        mAdapter = new FriendListAdapter(getActivity(), mList);
        listView.setAdapter(mAdapter);
    }

    /**
     * A friend matches when the keyword appears anywhere in the nickname, or when the converted
     * nickname starts with the keyword. Both tests are case sensitive. The matches are sorted
     * again and handed to the adapter as the same mList object.
     */
    private void search(String keyword) {
        mList.clear();
        for(FriendBean sortModel : mData){
            String name = sortModel.nickname;
            if(name.indexOf(keyword) != -1 || CharacterParser.convert(name).startsWith(keyword)){
                mList.add(sortModel);
            }
        }
        // 根据a-z进行排序
        Collections.sort(mList, pinyinComparator);
        mAdapter.updateListView(mList);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh repeats the full load. The resulting filledData call replaces mList
        // and drops any search in progress.
        initData();
    }
}
