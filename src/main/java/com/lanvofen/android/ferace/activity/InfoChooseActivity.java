/*
 * Lets the user pick strings from a list and returns the choice. Input comes either as a plain
 * string list or, in contact mode, as the phone numbers of a ConstactBean, along with the title,
 * single or multiple mode and an optional maximum. resultList holds the current selection by
 * value; taps change it, and the adapter redraws each row's check image by membership. Confirm
 * returns the selected strings, or in contact mode their indices in the item list plus the bean
 * and the caller's positions; cancel finishes without a result.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.ConstactBean;
import com.lanvofen.commcenter.utils.ToastUtils;

import java.util.ArrayList;

public class InfoChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private Context mContext;
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTIPLE = 1;
    public static final String EXTRA_TITLE = "_title";
    public static final String EXTRA_MODE = "_mode";
    public static final String EXTRA_DATA = "_data";
    public static final String EXTRA_POSTION = "_postion";
    public static final String EXTRA_SELECTED_ITEM_POSITION = "_selecteditemposition";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    /**
     * Values for EXTRA_FORM_CONTACT: true means the items and prior selection come from a
     * ConstactBean.
     */
    public static final boolean MODE_FORM_CONTACT_Y = true;
    public static final boolean MODE_FORM_CONTACT_N = false;
    public static final String EXTRA_RESULT = "_result";
    public static final String EXTRA_FORM_CONTACT = "_contact";
    public static final String EXTRA_MAX_CHOOSE = "_max_choose";

    private ListView listView;

    private int mMode = MODE_SINGLE;
    private boolean mForm;
    /**
     * Maximum selections in multiple mode; only values above 0 enforce a limit, so the default -1
     * means unlimited.
     */
    private int mMaxChoose = -1;
    private ArrayList<String> mList = new ArrayList<>();
    /**
     * Selection kept by string value, so equal strings in mList are checked and unchecked
     * together.
     */
    private ArrayList<String> resultList = new ArrayList<>();
    private CommonAdapter<String> mAdapter;
    private ConstactBean mBean;
    /**
     * This and mSelcetPostion are passed back unchanged in the result so the caller can tell which
     * entry was edited.
     */
    private int mPostion;
    private int mSelcetPostion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_info_choose);
        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_SINGLE);
        mForm = getIntent().getBooleanExtra(EXTRA_FORM_CONTACT, MODE_FORM_CONTACT_N);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        mMaxChoose = getIntent().getIntExtra(EXTRA_MAX_CHOOSE, -1);
        if (mForm == MODE_FORM_CONTACT_Y) {
            mBean = (ConstactBean) getIntent().getSerializableExtra(EXTRA_DATA);
            mPostion = getIntent().getIntExtra(EXTRA_POSTION, -1);
            mSelcetPostion = getIntent().getIntExtra(EXTRA_SELECTED_ITEM_POSITION, -1);
            if (mBean != null) {
                // A true flag marks an earlier selection: subscript holds indices into phoneno,
                // and an empty subscript means all numbers are selected. For example, phoneno [a,
                // b, c] with subscript [2] preselects c.
                if (mBean.getFlag()) {
                    ArrayList<Integer> subArrList = mBean.getSubscript();
                    int size = mBean.getSubscript().size();
                    if (size > 0) {
                        ArrayList<String> pohoneList = mBean.getPhoneno();
                        for (int index : subArrList) {
                            resultList.add(pohoneList.get(index));
                        }
                    } else {
                        if (mBean.getPhoneno() != null) {
                            resultList.addAll(mBean.getPhoneno());
                        }
                    }
                }
                if (mBean.getPhoneno() != null) {
                    mList.addAll(mBean.getPhoneno());
                }
            }
        } else {
            // In plain mode the items and any default selection come straight from string-list
            // extras.
            ArrayList<String> datas = getIntent().getStringArrayListExtra(EXTRA_DATA);
            if (datas != null) {
                mList.addAll(datas);
            }
            if (getIntent().hasExtra(EXTRA_DEFAULT_SELECTED_LIST)) {
                ArrayList<String> selects = getIntent().getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
                if (selects != null) {
                    resultList.addAll(selects);
                }
            }
        }
        init(title);
    }

    private void init(String title) {
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText(title);

        findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Turns the selected strings back into indices with indexOf, which takes the first
                // match; mList [a, b, a] with a selected gives [0]. Strings not in the list are
                // dropped.
                if (mForm == MODE_FORM_CONTACT_Y) {
                    ArrayList<Integer> arrayList = new ArrayList<Integer>();
                    for (String string : resultList) {
                        int index = mList.indexOf(string);
                        if (index != -1) {
                            arrayList.add(index);
                        }
                    }
                    // The bean's flag is set only when at least one index was found and is
                    // otherwise left as it came in.
                    if (arrayList.size() > 0) {
                        mBean.setFlag(true);
                    }
                    data.putExtra(EXTRA_SELECTED_ITEM_POSITION, mSelcetPostion);
                    data.putExtra(EXTRA_POSTION, mPostion);
                    data.putExtra(EXTRA_DATA, mBean);
                    data.putExtra(EXTRA_RESULT, arrayList);
                } else {
                    // Plain mode returns the selected strings in the order they were added.
                    data.putExtra(EXTRA_RESULT, resultList);
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });

        mAdapter = new CommonAdapter<String>(mContext, mList, R.layout.item_info_choose) {
            @Override
            public void convert(ViewHolder viewHolder, String item) {
                viewHolder.setTextView(R.id.content_tv, item);
                // A row shows the selected image whenever its text is in resultList.
                if (resultList.contains(item)) {
                    viewHolder.setImageView(R.id.status_iv, R.drawable.mis_btn_selected);
                } else {
                    viewHolder.setImageView(R.id.status_iv, R.drawable.mis_btn_unselected);
                }
            }
        };
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item = mList.get(position);
        // Single mode replaces the whole selection, including any multiple defaults passed in.
        if (mMode == MODE_SINGLE) {
            resultList.clear();
            resultList.add(item);
        } else {
            // Multiple mode toggles the tapped item; removal is always allowed, even at the limit.
            if (resultList.contains(item)) {
                resultList.remove(item);
            } else {
                // With a limit of 2 and two items already selected, a third tap shows a toast and
                // adds nothing.
                if (mMaxChoose > 0) {
                    if (resultList.size() < mMaxChoose) {
                        resultList.add(item);
                    } else {
                        ToastUtils.show(mContext, R.string.can_not_be_added, Toast.LENGTH_SHORT);
                    }
                } else {
                    resultList.add(item);
                }
            }
        }
        // Redraws all rows, because single mode can uncheck a row other than the one tapped.
        mAdapter.notifyDataSetChanged();
    }
}
