package com.lanvofen.android.ferace.view.dialogplus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 对话框容纳实体类接口定义。
 */
public interface Holder {

    /**
     * 获取填充后的View。
     * 
     * @return: 返回填充后的View。
     */
    View getInflatedView();

    /**
     * 获取持有实体。
     * 
     * @param inflater
     *            ：LayoutInflater 对象
     * @param parent
     *            ：parent View to use for layout params
     * @return: 返回实例化后的View。
     */
    View getView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Sets the {@link android.view.View.OnKeyListener} that is invoked when a key is pressed in
     * this Holder. Be sure to return true if you have consumed the key event.
     *
     * @param listener
     *            the {@link android.view.View.OnKeyListener} that will be invoked when a key is
     *            pressed in this Holder
     */
    void setOnKeyListener(View.OnKeyListener listener);

    /**
     * 为对话框实例增加头部（此接口主要用于对话框ListView填充使用）。
     * 
     * @param view
     *            ：要增加的头部View。
     */
    void addHeader(View view);

    /**
     * 增加脚部信息（此接口主要用于对话框ListView填充使用）。
     * 
     * @param view
     *            要增加的脚部View。
     */
    void addFooter(View view);

    /**
     * 按视图ID设置对话框的背景。
     * 
     * @param resid
     *            ：背景图片ID。
     */
    void setBackgroundResource(int resid);

    /**
     * 获取头部对话框的View。
     * 
     * @return: 返回头部View。
     */
    View getHeader();

    /**
     * 获取脚部对话框的View。
     * 
     * @return: 返回脚部View。
     */
    View getFooter();
}
