// Stand-in for AMap's search service (which can't be reached from here): the SDK's error type and
// the result codes the stand-in answers with.
package com.amap.api.services.core;

public class AMapException extends Exception {
    /** The query succeeded. */
    public static final int CODE_AMAP_SUCCESS = 1000;
    /** The stand-in's code for "no place of the table within the query's radius". */
    public static final int CODE_AMAP_NO_RESULT = 1901;
}
