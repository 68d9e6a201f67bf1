/*
 * Plain holder for a menu entry's name and URL, plus an exit flag that starts false.
 */
package com.lanvofen.android.ferace.entity;

public class AboutUsBean {
	public String menuname ;
	public String menuurl ;
	public boolean isExit = false;
}
