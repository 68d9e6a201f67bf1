package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lanvofen.android.ferace.utils.DensityUtil;

import java.util.List;

/**
 * One page of the chat's smiley grid: each item is a drawable name (ee_1 ... and the delete key
 * delete_expression) and shows that drawable.
 */
public class ExpressionAdapter extends ArrayAdapter<String> {
    private final int mSize;

    /** textViewResourceId is unused: the cells are pictures, not text. */
    public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        mSize = DensityUtil.dip2px(context, 40);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cell = (ImageView) convertView;
        if (cell == null) {
            cell = new ImageView(getContext());
            int pad = mSize / 8;
            cell.setPadding(pad, pad, pad, pad);
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mSize));
        }
        cell.setImageResource(getContext().getResources().getIdentifier(getItem(position), "drawable",
                getContext().getPackageName()));
        return cell;
    }
}
