// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiIndoorResult (callers only receive it).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
