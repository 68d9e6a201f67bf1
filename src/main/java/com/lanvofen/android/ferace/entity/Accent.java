/*
 * Empty class with only a no-argument constructor; it holds no state and adds no behaviour.
 */
package com.lanvofen.android.ferace.entity;

public class Accent {

	public Accent() {
	}
}
