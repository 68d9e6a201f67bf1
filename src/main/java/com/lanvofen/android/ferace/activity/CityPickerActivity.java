/*
 * Shows a searchable, letter-indexed list of cities from a local database and returns the tapped
 * city's name as the activity result. initCity loads every city on a worker thread, marks the
 * first city of each section, records that city's index in mHashMap and then publishes the list to
 * mList on the UI thread. Typing replaces mList with database search results and hides the letter
 * bar, and clearing the text restores the full list from mCities. Touching a letter scrolls to the
 * index recorded for that section.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CityPickerAdapter;
import com.lanvofen.android.ferace.utils.city.City;
import com.lanvofen.android.ferace.utils.city.CityDBManager;
import com.lanvofen.android.ferace.view.SideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CityPickerActivity extends BaseActivity {

    private EditText editText;
    private ListView listView;

    private TextView tvDialog;
    private SideBar mSideBar;
    /**
     * mList is what the adapter shows, either a copy of the full list or search results; mCities
     * holds the full list and is filled once by initCity.
     */
    private List<City> mList = new ArrayList<>();
    private List<City> mCities = new ArrayList<>();
    private CityPickerAdapter mAdapter;
    CityDBManager dbManager;

    /**
     * Maps a section letter to the index of its first city in the full list; it is filled on the
     * worker thread and read by the letter bar.
     */
    private HashMap<String, Integer> mHashMap = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_picker);

        initTitleBar(R.string.city_picker);

        initView();

        initCity();

    }

    private void initView() {
        editText = findViewById(R.id.edit_et);
        listView = findViewById(R.id.listview);
        tvDialog = findViewById(R.id.dialog);
        mSideBar =  findViewById(R.id.sidrbar);

        mSideBar.setTextView(tvDialog);


        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Before loading finishes mCities is still empty, so clearing the text then leaves
                // the list empty until the posted update runs.
                if (TextUtils.isEmpty(s)) {
                    mList.clear();
                    mList.addAll(mCities);

                    mSideBar.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();

                } else {

                    mSideBar.setVisibility(View.GONE);
                    // searchCity does nothing until the worker thread has created dbManager.
                    searchCity(s.toString());


                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mAdapter = new CityPickerAdapter(mContext, mList, new CityPickerAdapter.OnItemOnclick() {
            @Override
            public void OnItemOnclick(City item, int postion) {

                Intent data = new Intent();
                // The caller reads the chosen name from the "city" extra.
                data.putExtra("city", item.getName());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {

                Integer position = mHashMap.get(s);

                // A letter with no cities has no entry, so the touch is ignored.
                if (position != null) {

                    if (position != -1) {
                        listView.setSelection(position);
                    }
                }
            }
        });

        listView.setAdapter(mAdapter);
    }


    private void initCity() {
        // The database read runs off the main thread. The lists are filled and the adapter is
        // notified through tvDialog.post, which runs on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dbManager = new CityDBManager(mContext);
                final List<City> list = dbManager.getAllCities();
                if (!list.isEmpty()) {
                    //标记每个字母下的第一个城市
                    for (int i = 0; i < list.size(); i++) {
                        City city = list.get(i);
                        if (mHashMap.containsKey(city.getSection())) {

                            city.setFirstLetter(false);//设置是否显示首字母
                        } else {

                            city.setFirstLetter(true);
                            mHashMap.put(city.getSection(), i);//记录该字母首次出现的位置
                        }
                    }

                    if (tvDialog != null) {
                        tvDialog.post(new Runnable() {

                            @Override
                            public void run() {
                                mCities.addAll(list);
                                // If the user typed while loading, the typed text is searched
                                // instead of showing the full list.
                                if (TextUtils.isEmpty(editText.getText())) {
                                    mList.clear();
                                    mList.addAll(list);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    searchCity(editText.getText().toString());
                                }
                            }
                        });

                    }
                }

            }
        }).start();


    }

    private void searchCity(String s) {

        if (dbManager != null) {
            // The query runs on the calling thread, which is the UI thread for both callers.
            List<City> list = dbManager.searchCity(s);

            mList.clear();

            if (!list.isEmpty()) {

                mList.addAll(list);
            }

            mAdapter.notifyDataSetChanged();
        }

    }
}
