// Stand-in for the Baidu map SDK's com.baidu.mapapi.SDKInitializer (not served by any registry). The real
// one checks the app key with Baidu's servers and loads native code; the stand-in map needs neither.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
        // Nothing to load: the map stand-ins in com.baidu.mapapi.map are plain Java views.
    }
}
