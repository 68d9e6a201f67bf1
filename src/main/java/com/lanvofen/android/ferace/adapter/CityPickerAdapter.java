/*
 * Binds each City to a recycled item_city_picker row: its name, plus its section letter shown only
 * when isFirstLetter marks it as the first of its section. Every bind gives the row a new click
 * listener holding that city and position, so a recycled row never reports the city it showed
 * before. Taps are passed to the OnItemOnclick from the constructor, and are ignored when it is
 * null.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.utils.city.City;

import java.util.List;

/**
 * City list of the city picker: the first city of each section carries the section letter above
 * it; a tap on a city goes to the OnItemOnclick.
 */
public class CityPickerAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<City> mList;
    private final OnItemOnclick mOnItemOnclick;

    public CityPickerAdapter(Context context, List<City> list, OnItemOnclick onItemOnclick) {
        mContext = context;
        mList = list;
        mOnItemOnclick = onItemOnclick;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public City getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_city_picker, parent, false);
        }
        final City city = getItem(position);
        TextView section = (TextView) convertView.findViewById(R.id.city_section_tv);
        section.setText(city.getSection());
        // The header is hidden on the other cities of a section, so each letter shows once, above
        // its first city.
        section.setVisibility(city.isFirstLetter() ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.city_name_tv)).setText(city.getName());
        // Set on every bind rather than only when the row is made, because the captured city must
        // follow the row's current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemOnclick != null) {
                    mOnItemOnclick.OnItemOnclick(city, position);
                }
            }
        });
        return convertView;
    }

    public interface OnItemOnclick {
        /**
         * Gets the tapped city and its position in the list the adapter shows.
         */
        void OnItemOnclick(City item, int postion);
    }
}
