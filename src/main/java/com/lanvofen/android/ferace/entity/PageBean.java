/*
 * Paging counters for current page, page size, total pages and item count, all 0 by default.
 */
package com.lanvofen.android.ferace.entity;

public class PageBean {
    public int curPage;
    public int pageSize;
    public int totalPage;
    public int counts;
}
