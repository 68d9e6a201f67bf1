// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiDetailResult (callers only receive it).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
