/*
 * Article entry with id, content URL, title, description, title picture, creation time and a flag
 * marking the user's own posts.
 */
package com.lanvofen.android.ferace.entity;

/**
 * 健康资讯
 */
public class HealthAdvisoryBean {
	
	public String id;
	public String contentUrl;
	public String title;
	public String desction;
	public String titlePic;
	public String createTime;
	public String isSelf;//是否我发布的  0：否  1：是
}
