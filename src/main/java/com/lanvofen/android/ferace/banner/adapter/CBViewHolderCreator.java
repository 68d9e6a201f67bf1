/*
 * Factory returning a new Holder on each call.
 */
package com.lanvofen.android.ferace.banner.adapter;

public interface CBViewHolderCreator<Holder> {
    Holder createHolder();
}
