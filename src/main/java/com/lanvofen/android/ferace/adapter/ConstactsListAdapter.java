/*
 * Shows phone contacts in letter groups, each with a checkbox and a row tap callback. Headers come
 * from comparing getSectionForPosition with getPositionForSection, so the list must already be
 * sorted by sortLetters for each letter to form one group. Ticking a contact fills its subscript
 * list with the index of every phone number and sets its flag. Unticking clears the list and
 * resets the flag. Taps on the row body go to the OnItemOnclick callback passed in the
 * constructor.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.ConstactBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机联系人列表
 */
public class ConstactsListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's list is held by reference, so changes to it show after notifyDataSetChanged.
     */
    private List<ConstactBean> list = null;
    private OnItemOnclick mOnItemOnclick;

    public ConstactsListAdapter(Context mContext, List<ConstactBean> list, OnItemOnclick onItemOnclick) {
        this.mContext = mContext;
        this.list = list;
        this.mOnItemOnclick = onItemOnclick;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public ConstactBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are plain positions, not stable ids.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        final ConstactBean item = getItem(position);
        if (view == null) {
            // Inflating with a null parent ignores the layout parameters of the item's root.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_constact_list, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The section is the character code of the first sort letter; a row starting with "B"
        // gives 66.
        int section = getSectionForPosition(position);
        //每一组的第一个条目需要显示首字母
        if (position == getPositionForSection(section)) {
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(item.sortLetters);
        } else {
            viewHolder.tvLetter.setVisibility(View.GONE);
        }
        // Sets an empty name to "" so a recycled view does not keep a previous contact's name.
        if (!TextUtils.isEmpty(item.getName())) {
            viewHolder.constact_name.setText(item.getName());
        } else {
            viewHolder.constact_name.setText("");
        }
        // The listener is attached again on every bind so that it captures this row's item and
        // position, not those of the view's earlier use.
        viewHolder.constact_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemOnclick != null) {
                    mOnItemOnclick.OnItemOnclick(item, position);
                }
            }
        });

        viewHolder.constact_imgcheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking selects every number. For phones ["111","222"], subscript becomes
                // [0,1]; for duplicates ["111","111"] it becomes [0,0], because indexOf returns
                // the first match.
                if (!item.getFlag()) {
                    ArrayList<String> phone = item.getPhoneno();
                    item.getSubscript().clear();
                    for (String aPhone : phone) {
                        int scr = item.getPhoneno().indexOf(aPhone);
                        item.getSubscript().add(scr);
                    }
                } else {
                    item.getSubscript().clear();
                }
                // The flag flips only after subscript is updated, so both describe the same new
                // state.
                item.setFlag(!item.getFlag());
            }
        });
        // The checkbox is set from the flag on every bind, because recycled views would otherwise
        // show another contact's tick.
        if (item.getFlag()) {
            viewHolder.constact_imgcheck.setChecked(true);
        } else {
            viewHolder.constact_imgcheck.setChecked(false);
        }
        return view;
    }

    /**
     * 获取首字母的ASCII码
     */
    public int getSectionForPosition(int position) {
        return list.get(position).sortLetters.charAt(0);
    }

    /**
     * 通过首字母获取第一次出现时的位置
     */
    public int getPositionForSection(int section) {
        // Scans from the top and upper-cases each key's first character before comparing,
        // returning the first matching index or -1 when no contact starts with that letter.
        for (ConstactBean user : list) {
            String sortStr = user.sortLetters;
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return list.indexOf(user);
            }
        }
        return -1;
    }

    /**
     * Caches the row's views in the view tag so findViewById runs only when a row is inflated.
     */
    class ViewHolder {
        TextView tvLetter;
        LinearLayout constact_rl;
        TextView constact_name;
        TextView constact_number;
        CheckBox constact_imgcheck;

        public ViewHolder(View view) {
            tvLetter = (TextView) view.findViewById(R.id.catalog_tv);
            constact_rl = (LinearLayout) view.findViewById(R.id.item_constact_rl);
            constact_imgcheck = (CheckBox) view.findViewById(R.id.item_constact_imgcheck);
            constact_name = (TextView) view.findViewById(R.id.item_constact_name);
            constact_number = (TextView) view.findViewById(R.id.item_constact_number);
        }
    }

    /**
     * 自定义自己的单击事件
     */
    public interface OnItemOnclick {
        /**
         * Receives the tapped contact and its adapter position.
         */
        void OnItemOnclick(ConstactBean member, int position);
    }
}
