/*
 * Fetches help problem categories from the server and lists them by name; tapping one opens
 * CommonProblemDetailActivity with that category's items. queryProblemType parses the response as
 * JSON and expects retCode "0" and a data array, which Gson maps to ProblemBean objects that
 * replace mList.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.ProblemBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonProblemActivity extends BaseActivity {


    ListView listview;
    CommonAdapter<ProblemBean> adapter;

    List<ProblemBean> mList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problem);

        initTitleBar(R.string.help);

         listview = findViewById(R.id.listview);

        // Each row shows the category name, and the click listener opens that row's category.
        adapter = new CommonAdapter<ProblemBean>(this, mList, R.layout.item_problem) {

            @Override
            public void convert(ViewHolder holder, final ProblemBean item) {
                holder.setTextView(R.id.value_tv,item.problemtypename);

                holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpDetailActivity(item.problemtypename,item.problemlist);
                    }
                });
            }
        };

        listview.setAdapter(adapter);

        queryProblemType();

    }

    private void jumpDetailActivity(String title, ArrayList<ProblemBean.ProblemItem> problemlist) {

        Intent intent = new Intent(this, CommonProblemDetailActivity.class);
        intent.putExtra("title", title);
        // The items go as a Serializable ArrayList extra; the detail screen reads them back with
        // getSerializableExtra under the same key.
        intent.putExtra("problemlist", problemlist);
        startActivity(intent);


    }

    private void queryProblemType() {
        NetWorkManager.getInstance().queryProblemType(new RequestCallback() {
            @Override
            public void onSuccess(Object object) {

                if (null != object) {
                    JSONObject jo = null;

                    try {
                        // The callback object is cast to String, so the response is expected as
                        // raw JSON text.
                        jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");

                        // Any other retCode, or a null or empty data list, leaves the current list
                        // as it is.
                        if ("0".equals(retCode)) {
                            String data = jo.getString("data");
                            List<ProblemBean> problems = new Gson().fromJson(data, new TypeToken<List<ProblemBean>>() {
                            }.getType());
                            if (null != problems && problems.size() > 0) {

                                mList.clear();
                                mList.addAll(problems);
                                adapter.notifyDataSetChanged();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

            }

            @Override
            public void onFail(ServerError serverError) {

            }
        });
    }
}
