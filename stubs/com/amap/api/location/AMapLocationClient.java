// Stand-in for AMap's location client (com.amap.api.location), which needs AMap's cloud service and can't be had
// here. It reports the device's own last known location from Android's LocationManager (GPS, then the network
// provider) to the listener once, with the city and city code of the nearest place in the POI stand-in's data
// file (see PoiSearch); with no location, an AMapLocation whose errorCode is not LOCATION_SUCCESS.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The device's last known location is reported whatever the options ask for. */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Reports once, before it returns. */
    public void startLocation() {
        AMapLocation location = locate();
        // The listener runs on the caller's thread inside this call, while the AMap SDK reports
        // later and asynchronously, so code that depends on that ordering behaves differently
        // here.
        if (listener != null) listener.onLocationChanged(location);
    }

    /** Nothing runs between reports, so there is nothing to stop. */
    public void stopLocation() {
    }

    public void onDestroy() {
        listener = null;
    }

    private AMapLocation locate() {
        Location last = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (manager != null) last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (manager != null && last == null) last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            last = null;
        }
        if (last == null) return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, 0, 0, null, null);
        // the city of the nearest place
        PoiSearch search = new PoiSearch(context, new PoiSearch.Query("", "", ""));
        search.setBound(new PoiSearch.SearchBound(new LatLonPoint(last.getLatitude(), last.getLongitude()), Integer.MAX_VALUE));
        List<PoiItem> nearest = search.searchPOI().getPois();
        PoiItem place = nearest.isEmpty() ? null : nearest.get(0);
        return new AMapLocation(AMapLocation.LOCATION_SUCCESS, last.getLatitude(), last.getLongitude(),
                place == null ? null : place.getCityName(), place == null ? null : place.getCityCode());
    }
}
