/*
 * Fits a Baidu map's view to a set of points, or centres it on one point, then adjusts the zoom by
 * shared rules. A zoom of 12 or less is raised by 4, a zoom above 19 is capped at 19, and the
 * map's zoom range is set to 4 through 19. A null map makes every overload do nothing. Any
 * exception inside the try blocks is printed and swallowed.
 */
package com.lanvofen.android.ferace.utils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.List;

public class ZoomLevelUtils {

    public static void setZoomLevel(List<LatLng> points,BaiduMap mBaiduMap){
        // Passing -1 tells the three-argument overload that no explicit zoom was requested.
        setZoomLevel(points,mBaiduMap,-1);
    }

    public static void setZoomLevel(List<LatLng> points,BaiduMap mBaiduMap,float minZoomLevel){
        if (mBaiduMap != null) {
            // 创建区域对象
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // 包含指定的经纬度点，构成一个区域
            for (LatLng point : points) {
                builder.include(point);
            }

            // 设置显示区域
            try {
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
                // This zoom is read after the bounds update, so it is the zoom the fit produced.
                // Both checks below compare this original value, so at most one of them applies.
                // For example, a fit at 10 becomes 14, a fit at 20 becomes 19, and a fit at 15 is
                // left alone.
                float zoomLevel = mBaiduMap.getMapStatus().zoom; // 获取缩放倍数
                if (zoomLevel <= 12){
                    mBaiduMap.setMaxAndMinZoomLevel(19, 4);
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                            new MapStatus
                                    .Builder()
                                    .zoom(zoomLevel + 4)
                                    .build()
                            )
                    );
                }
                if (zoomLevel > 19){
                    zoomLevel = 19;
                    mBaiduMap.setMaxAndMinZoomLevel(19, 4);
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                            new MapStatus
                                    .Builder()
                                    .zoom(zoomLevel)
                                    .build()
                            )
                    );
                }
                // When a value is given, minZoomLevel is capped at 19 and then replaces whatever
                // zoom the steps above set, so it wins over the fitted zoom.
                if (minZoomLevel != -1){
                    if (minZoomLevel > 19){
                        minZoomLevel = 19;
                    }
                    mBaiduMap.setMaxAndMinZoomLevel(19, 4);
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                            new MapStatus
                                    .Builder()
                                    .zoom(minZoomLevel)
                                    .build()
                            )
                    );
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void setZoomLevel(LatLng point,BaiduMap mBaiduMap){
        if (mBaiduMap != null) {
            try{
                // This overload starts from the map's current zoom rather than a fitted one: 8
                // becomes 12 and 15 stays 15. The map then animates to centre on point at that
                // zoom.
                float zoomLevel = mBaiduMap.getMapStatus().zoom; // 获取缩放倍数
                if (zoomLevel <= 12){
                    zoomLevel = zoomLevel + 4;
                }else if (zoomLevel > 19){
                    zoomLevel = 19;
                }
                mBaiduMap.setMaxAndMinZoomLevel(19, 4);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, zoomLevel));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
