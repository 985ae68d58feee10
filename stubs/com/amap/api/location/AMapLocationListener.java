// Stand-in for AMap's location SDK (com.amap.api.location), which needs AMap's cloud service: see AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
