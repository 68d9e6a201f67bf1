/*
 * Describes one image by remote URL, type, local path, temporary local path and a boolean state.
 */
package com.lanvofen.android.ferace.entity;

public class DynamicImageBean {
	public String url;
	public String type;
	public String localPath;
	public String localTmpPath;
	public boolean state;
}
