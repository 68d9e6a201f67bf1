/*
 * Serializable comment with author fields, content, time and dynamic id, plus a reply list that
 * starts empty rather than null. CommentReplyBean is static and also Serializable, so a comment
 * can be serialized together with its replies. Each reply carries the photo, nickname and remark
 * name of both the replier and the addressee.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlazaCommentBean implements Serializable{
    public String id;//评论id
    public String userid;//用户id
    public String photoid;
    public String nickname;
    public String remarkname;
    public String content;//内容
    public String createtime;//创建时间
    public String dynamicid;

    public List<CommentReplyBean> dynamicReplyVos = new ArrayList<CommentReplyBean>();


    public static class CommentReplyBean implements Serializable {

        public String commentid;
        public String userid;
        public String content;
        public String replyPhotoid;
        public String replyNickname;
        public String replyRemarkname;
        public String touserPhotoid;
        public String touserNickname;
        public String touserRemarkname;
        public String createtime;
        public String touserid;
    }

}
