// Stand-in for AMap's POI search (com.amap.api.services.poisearch), which needs AMap's cloud service and can't be
// had here. It answers from a small data file of places, stubs/amap-places.json: with keywords, the places whose
// name or address holds them, in the query's city (city code or name); without, the places within the bound's
// radius of its centre. With a bound, nearest first. Paged by the query's page number (from 1) and size.
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private final Query query;
    private SearchBound bound;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public PoiResult searchPOI() {
        String keywords = query.keywords == null ? "" : query.keywords.trim();
        List<PoiItem> found = new ArrayList<>();
        for (PoiItem place : places()) {
            if (keywords.isEmpty()) {
                if (bound != null && distance(bound.center, place.getLatLonPoint()) > bound.radius) continue;
            } else {
                boolean named = place.getTitle().contains(keywords) || place.getSnippet().contains(keywords);
                boolean inCity = query.city == null || query.city.isEmpty()
                        || query.city.equals(place.getCityCode()) || query.city.equals(place.getCityName());
                if (!named || !inCity) continue;
            }
            found.add(place);
        }
        if (bound != null) found.sort(Comparator.comparingDouble(p -> distance(bound.center, p.getLatLonPoint())));
        int size = Math.max(1, query.pageSize);
        int from = Math.min(found.size(), (Math.max(1, query.pageNum) - 1) * size);
        ArrayList<PoiItem> page = new ArrayList<>(found.subList(from, Math.min(found.size(), from + size)));
        return new PoiResult(page, (found.size() + size - 1) / size);
    }

    private static List<PoiItem> places;

    /** The places of the data file, read on the first search. */
    private static synchronized List<PoiItem> places() {
        if (places != null) return places;
        List<PoiItem> read = new ArrayList<>();
        String path = "stubs/amap-places.json";
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                read.add(new PoiItem(o.get("name").getAsString(), o.get("address").getAsString(),
                        new LatLonPoint(o.get("lat").getAsDouble(), o.get("lng").getAsDouble()),
                        o.get("city").getAsString(), o.get("city_code").getAsString()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("POI data file " + path + " can't be read", e);
        }
        places = read;
        return places;
    }

    /** Metres between two points on the earth's surface. */
    private static double distance(LatLonPoint a, LatLonPoint b) {
        double la1 = Math.toRadians(a.getLatitude()), la2 = Math.toRadians(b.getLatitude());
        double dLa = la2 - la1, dLo = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    public static class Query {
        private final String keywords;
        private final String city;
        private int pageNum = 1;
        private int pageSize = 20;

        /**
         * The category argument is ignored in this stub, while AMap's Query uses it to restrict
         * results to the POI types it names.
         */
        public Query(String keywords, String category, String city) {
            this.keywords = keywords;
            this.city = city;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }
}
