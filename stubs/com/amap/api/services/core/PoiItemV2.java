// Stand-in for AMap's search service (which can't be reached from here): one point of interest,
// a row of the stand-in's place table (see PlaceTable).
package com.amap.api.services.core;

import com.amap.api.services.poisearch.Business;

public class PoiItemV2 {
    private final PlaceTable.Place place;
    private final Business business;

    public PoiItemV2(PlaceTable.Place place) {
        this.place = place;
        this.business = new Business(place.businessArea);
    }

    public String getTitle() {
        return place.title;
    }

    /** The place's address. */
    public String getSnippet() {
        return place.address;
    }

    public LatLonPoint getLatLonPoint() {
        return place.point;
    }

    public String getAdName() {
        return place.adName;
    }

    public String getAdCode() {
        return place.adCode;
    }

    public String getTypeCode() {
        return place.typeCode;
    }

    public String getTypeDes() {
        return place.typeDes;
    }

    public Business getBusiness() {
        return business;
    }
}
