/*
 * Lists the items of one help category passed by the caller as "title" and "problemlist" extras,
 * and opens WebViewActivity with an item's title and content URL when it is tapped. It reuses the
 * category screen's layout and row layout.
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

import java.util.List;

public class CommonProblemDetailActivity extends BaseActivity {


    ListView listview;
    CommonAdapter<ProblemBean.ProblemItem> adapter;
    List<ProblemBean.ProblemItem> mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common_problem);
        String title = getIntent().getStringExtra("title");
        initTitleBar(title);

        // The items come only from the caller's extra; this screen makes no network request.
        mList = (List<ProblemBean.ProblemItem>)getIntent().getSerializableExtra("problemlist");

        listview = findViewById(R.id.listview);

        adapter = new CommonAdapter<ProblemBean.ProblemItem>(this,mList,R.layout.item_problem) {
            @Override
            public void convert(ViewHolder helper,  final ProblemBean.ProblemItem item) {
                // The row shows the item title, and its click listener passes that title and the
                // item's content URL on.
                helper.setTextView(R.id.value_tv,item.title);

                helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpWebViewActivity(item.title,item.contenturl);
                    }
                });
            }
        };

        listview.setAdapter(adapter);
    }

    private void jumpWebViewActivity(String title, String contenturl) {

        Intent intent = new Intent(this,WebViewActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("url",contenturl);
        startActivity(intent);

    }
}
