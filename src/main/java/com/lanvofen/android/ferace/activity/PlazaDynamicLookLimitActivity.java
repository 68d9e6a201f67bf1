/*
 * Shows a single-choice list of visibility options built from two parallel string arrays, checks
 * the row whose index came in the launching intent, and on a tap moves the check mark to that row,
 * returns its position as the result and closes.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 圈子动态查看权限过滤
 */
public class PlazaDynamicLookLimitActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Key for the incoming preselected index; when absent the first row is checked.
     */
    public static final String EXTRA_NAME = "extra";
    /**
     * Key under which the tapped position goes back to the caller.
     */
    public static final String EXTRA_RESULT = "select_result";


    private ListView listView;
    private CommonAdapter<Bean> mAdapter;

    private List<Bean> mList = new ArrayList<>();

    private int mIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_looklimit);
        initTitleBar(R.string.look_limit);
        mIndex = getIntent().getIntExtra(EXTRA_NAME, 0);
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        initAdapter();
    }

    private void initAdapter() {
        // Both arrays are read by the same index, so look_limit_hint needs at least as many
        // entries as look_limit, or hint[i] throws.
        String[] title = getResources().getStringArray(R.array.look_limit);
        String[] hint = getResources().getStringArray(R.array.look_limit_hint);
        int size = title.length;
        for (int i = 0; i < size; i++) {
            Bean bean = new Bean();
            bean.title = title[i];
            bean.hint = hint[i];
            // One row is checked when mIndex is in range; an out-of-range index leaves every row
            // unchecked.
            bean.choosed = mIndex == i;
            mList.add(bean);
        }
        mAdapter = new CommonAdapter<Bean>(mContext, mList, R.layout.item_look_limit) {
            @Override
            public void convert(ViewHolder holder, Bean item) {
                holder.setTextView(R.id.title_tv, item.title);
                holder.setTextView(R.id.hint_tv, item.hint);
                holder.setImageView(R.id.select_iv, item.choosed ? R.drawable.expel_chkbox_on : R.drawable.expel_chkbox_off);
            }
        };
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        for (Bean bean : mList) {
            bean.choosed = false;
        }
        // Rows map one to one, in order, onto mList, so position indexes it directly.
        mList.get(position).choosed = true;
        mAdapter.notifyDataSetChanged();

        Intent intent = new Intent();
        // The position is also the index into the look_limit array, which the caller uses to pick
        // the label.
        intent.putExtra(EXTRA_RESULT, position);
        setResult(RESULT_OK, intent);

        finish();
    }

    class Bean {
        public String title;
        public String hint;
        public boolean choosed;
    }
}
