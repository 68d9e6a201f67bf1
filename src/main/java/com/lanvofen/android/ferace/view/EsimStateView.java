/*
 * An overlay that shows either a spinning progress bar or a result icon, each with a message from
 * a string resource, and makes itself visible when either is shown. A result hides the whole view
 * again after three seconds. A progress display stays until something else hides it.
 */
package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;

public class EsimStateView extends RelativeLayout {

    private ProgressBar mProgressBar;
    private TextView tvStateDes;
    private ImageView ivState;

    public EsimStateView(Context context) {
        super(context);
        initView(context);
    }

    public EsimStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_esim_state, this, true);
        // 拦截点击，避免穿透到下层视图
        findViewById(R.id.rl_progress_status).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mProgressBar = findViewById(R.id.esim_progress);
        ivState = findViewById(R.id.iv_state);
        tvStateDes = findViewById(R.id.tv_action_des);
    }

    /**
     * stateDes is a string resource ID passed to setText(int). The result icon is hidden so only
     * the spinner shows with the message.
     */
    public void showProgress(int stateDes){
        mProgressBar.setVisibility(View.VISIBLE);
        ivState.setVisibility(View.GONE);
        tvStateDes.setText(stateDes);
        setVisibility(View.VISIBLE);
    }
    
    /**
     * textResId is a string resource and imageResId a drawable resource. The spinner is hidden so
     * only the icon shows.
     */
    public void showResult(int textResId,int imageResId){
        mProgressBar.setVisibility(View.GONE);
        ivState.setImageResource(imageResId);
        ivState.setVisibility(View.VISIBLE);
        tvStateDes.setText(textResId);
        setVisibility(View.VISIBLE);
        // 3000 ms later the whole view is set to GONE, taking the message and icon with it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        }, 3000);
    }

}
