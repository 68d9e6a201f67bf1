// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiResult: the places a search found.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiResult extends SearchResult {

    final List<PoiInfo> mPois = new ArrayList<>();

    public List<PoiInfo> getAllPoi() {
        return mPois;
    }
}
