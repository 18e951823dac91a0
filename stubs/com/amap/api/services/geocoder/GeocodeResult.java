// Stand-in for AMap's search service (which can't be reached from here): the answer to a forward
// geocode. The stand-in never geocodes forward; the class exists as the listener's parameter type.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
