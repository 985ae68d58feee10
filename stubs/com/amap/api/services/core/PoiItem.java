// Stand-in for AMap's search SDK (com.amap.api.services), which needs AMap's cloud service: a place from the
// POI stand-in's data file (see PoiSearch). Its city is read by the location stand-in.
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String snippet;
    private final LatLonPoint latLonPoint;
    private final String cityName;
    private final String cityCode;

    public PoiItem(String title, String snippet, LatLonPoint latLonPoint, String cityName, String cityCode) {
        this.title = title;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
        this.cityName = cityName;
        this.cityCode = cityCode;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityCode() {
        return cityCode;
    }
}
