// Stand-in for AMap's search service (which can't be reached from here): the small place table
// that the stand-in's reverse geocoding and POI search answer from. It is read once, lazily, from
// the classpath resource com/amap/api/services/core/places.tsv (UTF-8, tab separated).
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceTable {
    /** One row of the table. */
    public static final class Place {
        public final String title, address, province, city, district, township, street, number,
                adCode, adName, typeCode, typeDes, businessArea;
        public final LatLonPoint point;

        Place(String[] f) {
            title = f[0];
            address = f[1];
            point = new LatLonPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            province = f[4];
            city = f[5];
            district = f[6];
            township = f[7];
            street = f[8];
            number = f[9];
            adCode = f[10];
            adName = f[11];
            typeCode = f[12];
            typeDes = f[13];
            businessArea = f[14];
        }
    }

    private static final String RESOURCE = "places.tsv";
    private static List<Place> places;

    private PlaceTable() {
    }

    /** All places, in table order. */
    public static synchronized List<Place> places() {
        if (places == null) {
            places = Collections.unmodifiableList(load());
        }
        return places;
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static List<Place> load() {
        List<Place> list = new ArrayList<>();
        try (InputStream in = PlaceTable.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("place table not on the classpath: "
                        + "com/amap/api/services/core/" + RESOURCE);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t", -1);
                if (fields.length != 15) {
                    throw new IllegalStateException("place table row needs 15 fields: " + line);
                }
                list.add(new Place(fields));
            }
        } catch (IOException e) {
            throw new IllegalStateException("place table unreadable", e);
        }
        return list;
    }
}
