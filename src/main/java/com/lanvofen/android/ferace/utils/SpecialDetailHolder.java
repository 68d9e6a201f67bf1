/*
 * Singleton holding a sport type, a from-home-page flag and one workout bean, set by one caller
 * and read later by another through the getters.
 */
package com.lanvofen.android.ferace.utils;

import com.lanvofen.android.ferace.entity.HistoryRecordBean;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;

/**
 * 保存运动详情数据的单例
 */
public class SpecialDetailHolder {
    private static SpecialDetailHolder holder;

    private SpecialDetailHolder() {

    }

    /**
     * Created lazily on first call and returned on every later call, so data set once stays until
     * overwritten.
     */
    public static SpecialDetailHolder getInstance() {
        if (holder == null) {
            holder = new SpecialDetailHolder();
        }
        return holder;
    }
    private int mType;
    private boolean isHomeJump;
    private HomeSpecialBean mHomeSpecialBean;
    private HistoryRecordBean mHistoryRecordBean;

    /**
     * @param type         运动类型
     * @param isHomeJump   是否从首页跳转
     * @param historyBean  历史记录bean
     */
    public void setData(int type, boolean isHomeJump, HistoryRecordBean historyBean) {
        // Only the history bean is replaced; a home bean set earlier stays and is still returned
        // by getHomeSpecialBean.
        mType = type;
        this.isHomeJump = isHomeJump;
        mHistoryRecordBean = historyBean;
    }


    /**
     * @param type         运动类型
     * @param isHomeJump   是否从首页跳转
     * @param specialBean  首页运动数据
     */
    public void setData(int type, boolean isHomeJump, HomeSpecialBean specialBean) {
        // Only the home bean is replaced; a history bean set earlier stays and is still returned
        // by getHistoryRecordBean.
        mType = type;
        this.isHomeJump = isHomeJump;
        mHomeSpecialBean = specialBean;
    }

    public HomeSpecialBean getHomeSpecialBean() {
        return mHomeSpecialBean;
    }

    public HistoryRecordBean getHistoryRecordBean() {
        return mHistoryRecordBean;
    }

    public int getType() {
        return mType;
    }

    public boolean isHomeJump() {
        return isHomeJump;
    }

}
