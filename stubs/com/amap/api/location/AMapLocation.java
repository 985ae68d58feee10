// Stand-in for AMap's location SDK (com.amap.api.location): the location AMapLocationClient reports, with the
// city the stand-in finds for it; errorCode is LOCATION_SUCCESS or, when the device has no location, not.
package com.amap.api.location;

public class AMapLocation {
    public static final int LOCATION_SUCCESS = 0;
    /** No location could be had: the device has none, or the app may not read it. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 12;

    private final int errorCode;
    private final double latitude;
    private final double longitude;
    private final String city;
    private final String cityCode;

    AMapLocation(int errorCode, double latitude, double longitude, String city, String cityCode) {
        this.errorCode = errorCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.cityCode = cityCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }
}
