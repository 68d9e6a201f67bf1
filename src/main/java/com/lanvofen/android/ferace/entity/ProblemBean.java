/*
 * Groups help items by problem type: an id, a name and a list of title and content URL pairs that
 * starts empty. ProblemBean itself is not Serializable, though its items are.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * problemtypeid :problemtype 常见问题类型ID
 * */
public class ProblemBean {
    public int problemtypeid;
    public String problemtypename;//公告  版本更新  CLUB 动态
    public ArrayList<ProblemItem> problemlist=new ArrayList<ProblemItem>();

    public static class ProblemItem implements Serializable{

        public String title;
        public String contenturl;
    }
}
