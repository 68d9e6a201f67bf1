/*
 * Shows the terms text read from the assets file privacy_policy.txt in a language folder: "zh"
 * when the locale language is Chinese, "en" otherwise.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 描述：服务条款
 */
public class TermsServiceActivity extends BaseActivity {
    private TextView tvContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_service);
        initTitleBar(R.string.service_content);
        tvContent = (TextView) findViewById(R.id.content_tv);
        setContentText();
    }

    private void setContentText() {
        try {
            String language = getResources().getConfiguration().locale.getLanguage();
            if (!language.equals("zh")) {
                language = "en";
            }
            InputStream ins = getAssets().open(language + "/privacy_policy.txt");
            // 将文件中的数据读到byte数组中
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int size = -1;
            // Copies the stream 1024 bytes at a time until read returns -1; the bytes are then
            // decoded with the platform default charset. On an IOException the trace is printed
            // and the text view stays empty.
            while ((size = ins.read(buffer, 0, 1024)) >= 0) {
                outputStream.write(buffer, 0, size);
            }
            ins.close();
            byte[] binaryData = outputStream.toByteArray();
            tvContent.setText(new String(binaryData));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
