package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.entity.ComparatorBean;
import com.lanvofen.android.ferace.utils.PinyinComparator;
import com.lanvofen.android.ferace.view.SideBar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The member list that adding, removing and handing over a yueba's members share: a search box,
 * the list grouped by initial with a letter index, a selection and one bottom button. The
 * subclasses load the members, draw the rows and act on the button (onClick).
 */
public abstract class YuebaMemberDisposeActivity<T extends ComparatorBean> extends BaseActivity implements View.OnClickListener {

    protected List<T> mList = new ArrayList<T>();
    /** Everyone loaded; mList is the part that matches the search. */
    protected List<T> mUsers = new ArrayList<T>();
    /** Ids picked on this screen. */
    protected List<String> seletes = new ArrayList<String>();
    /** Ids already members when the screen opened. */
    protected List<String> seleted = new ArrayList<String>();
    protected Comparator<T> pinyinComparator = (Comparator<T>) new PinyinComparator();
    protected CommonAdapter<T> mAdapter;
    protected Button button;

    /** The subclasses post 0 or 108 once a sorted list has replaced mList. */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * From the sort thread: the sorted list replaces mUsers and mList on the main thread, as the
     * lists the adapter shows change there only.
     */
    protected void showSorted(final List<T> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUsers.clear();
                mList.clear();
                mUsers.addAll(list);
                mList.addAll(list);
            }
        });
    }

    public abstract CommonAdapter<T> getAdapter();

    public abstract void filledData(List<T> list);

    public abstract void search(String value);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yueba_member_dispose);
        // The members the detail screen hands on: their ids to Add, the members themselves to Sub.
        List<?> members = getIntent().hasExtra("users")
                ? (List<?>) getIntent().getSerializableExtra("users") : getIntent().getStringArrayListExtra("seleted");
        initTitleBar(getString(R.string.all_member_v, members == null ? 0 : members.size()));
        button = (Button) findViewById(R.id.commit_btn);
        button.setEnabled(false);
        button.setOnClickListener(this);
        final ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(getAdapter());
        SideBar sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setTextView((TextView) findViewById(R.id.dialog_tv));
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                int position = mAdapter.getPositionForSection(s);
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        ((EditText) findViewById(R.id.search_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
