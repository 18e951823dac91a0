// Stand-in for AMap's search service (which can't be reached from here): the business details of a
// point of interest, here only its business area (empty when the place has none).
package com.amap.api.services.poisearch;

public class Business {
    private final String businessArea;

    public Business(String businessArea) {
        this.businessArea = businessArea;
    }

    public String getBusinessArea() {
        return businessArea;
    }
}
