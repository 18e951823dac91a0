// Stand-in for AMap's search service (which can't be reached from here): the address a reverse
// geocode found, taken from the nearest place of the stand-in's table.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PlaceTable;

public class RegeocodeAddress {
    private final PlaceTable.Place place;
    private final StreetNumber streetNumber;

    RegeocodeAddress(PlaceTable.Place place) {
        this.place = place;
        this.streetNumber = new StreetNumber(place.street, place.number);
    }

    /** Province, city (when it differs from the province), district, township, street and number. */
    public String getFormatAddress() {
        String city = place.city.equals(place.province) ? "" : place.city;
        return place.province + city + place.district + place.township + place.street + place.number;
    }

    public String getProvince() {
        return place.province;
    }

    public String getCity() {
        return place.city;
    }

    public String getDistrict() {
        return place.district;
    }

    public String getTownship() {
        return place.township;
    }

    public String getAdCode() {
        return place.adCode;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }
}
