/*
 * Shows a list of selectable labels as tags of one fixed size, with each tag's look following the
 * bean's isSelect. getView reuses a ViewHolder per row and applies a single shared LayoutParams to
 * every tag.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.LabelListBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DensityUtil;

import java.util.List;

public class YuebaLabelAdapter extends BaseAdapter {
    private Context mContext;
    private List<LabelListBean> mList;
    public static final String FLAG_CAMERA = "-2";
    RelativeLayout.LayoutParams params;
    private LayoutInflater mInflater;

    public YuebaLabelAdapter(Context context, List<LabelListBean> list) {
        mContext = context;
        mList = list;
        mInflater = LayoutInflater.from(mContext);
        // Four columns with three 5 dp gaps. On a 1080 px screen at density 3, (1080 - 45) / 4
        // gives 258 px, since integer division drops the fraction. The height is fixed at 36 dp.
        int mImageWidth = (DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 5) * 3) / 4;
        params = new RelativeLayout.LayoutParams(mImageWidth, DensityUtil.dip2px(mContext, 36));
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public LabelListBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_yueba_label, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LabelListBean item = getItem(position);
        holder.tvLabel.setLayoutParams(params);
        holder.tvLabel.setText(item.getLabelinternational(ContextUtil.getLanguageChar(mContext)));

        // Selected labels are white on bg_yueba_label_d and all others are gray on
        // bg_yueba_label_n. Both branches set background and color, because a recycled view keeps
        // the previous label's style.
        if (item.isSelect) {
            holder.tvLabel.setBackgroundResource(R.drawable.bg_yueba_label_d);
            holder.tvLabel.setTextColor(Color.WHITE);
        } else {
            holder.tvLabel.setBackgroundResource(R.drawable.bg_yueba_label_n);
            holder.tvLabel.setTextColor(Color.GRAY);
        }
        return convertView;
    }

    /**
     * Caches the label TextView, looked up once per inflated row.
     */
    class ViewHolder {
        TextView tvLabel;

        public ViewHolder(View v) {
            tvLabel = (TextView) v.findViewById(R.id.label_tv);
        }
    }
}
