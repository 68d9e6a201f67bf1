/*
 * Span that draws its text in blue and, when tapped, opens the friend information screen for the
 * given user id and nickname.
 */
package com.lanvofen.android.ferace.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lanvofen.android.ferace.activity.FriendInformationActivity;

/**
 * 点击后跳转到好友资料页的ClickableSpan
 */
public class ShuoMClickableSpan extends ClickableSpan {
    /**
     * Context used to start the profile activity.
     */
    Context context;
    String text;
    String userid;
    String nickName;

    public ShuoMClickableSpan(Context context, String clickString, String userid, String nickName) {
        this.context = context;
        this.text = clickString;
        this.userid = userid;
        this.nickName = nickName;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Only the colour is set and the parent method is not called, so the text gets no
        // underline.
        ds.setColor(Color.BLUE);
    }

    @Override
    public void onClick(View widget) {
        // The nickname and user id given to the constructor are passed on as extras.
        Intent intent = new Intent(context, FriendInformationActivity.class);
        intent.putExtra("nick_name_key", nickName);
        intent.putExtra("id", userid);
        context.startActivity(intent);
    }
}
