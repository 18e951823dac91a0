/*
 * Takes latitude/longitude requests from a Cordova call, runs them as asynchronous
 * reverse-geocoding queries on the AMap search service, and sends each answer back to the
 * CallbackContext that asked for it. getAddress parses the arguments and creates one shared
 * GeocodeSearch with its listener on first use. It then stores the requestId/callback pair in
 * callbackContexts and tags the query with that requestId through its extensions field. When the
 * listener fires, it matches stored pairs by that id, reports success through sendRegeocodeAddress
 * or an error carrying the result code, and removes each matched pair. That list is the only state
 * the request path and the listener share.
 */
package com.elbetro.app.currentlocation;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class GeocodeSearchHelper {
	private Context _context;
	private GeocodeSearch geocoderSearch;
	/**
	 * Pending requests waiting for a listener result; if one requestId is stored twice, a single
	 * result answers and removes both entries.
	 */
	private List<Pair<String, CallbackContext>> callbackContexts = new ArrayList<Pair<String, CallbackContext>>();

	public GeocodeSearchHelper(Context context) {
		_context = context;
	}

	public void getAddress(JSONObject args, CallbackContext callbackContext) {
		double latitude;
		double longitude;
		String requestId;
		try {
			latitude = args.getDouble("latitude");
			longitude = args.getDouble("longitude");
			requestId = args.getString("requestId");
		} catch (Exception e) {
			Log.e("获取地址参数解析失败", e.toString());
			callbackContext.error("获取地址参数解析失败：" + e.getMessage());
			return;
		}
		// Built only on first use so the listener is registered once; if construction throws, the
		// field stays null and the next call tries again.
		if (geocoderSearch == null) {
			try {
				geocoderSearch = new GeocodeSearch(_context);
			} catch (Exception e) {
				Log.e("创建GeocodeSearch失败", e.toString());
				callbackContext.error("创建GeocodeSearch失败：" + e.getMessage());
				return;
			}
			geocoderSearch
					.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
						@Override
						public void onRegeocodeSearched(RegeocodeResult result,
								int rCode) {
							// The query's extensions field carries the request id
							String requestId = result.getRegeocodeQuery()
									.getExtensions();
							// The explicit iterator lets matched entries be removed during the
							// scan, and the loop keeps going so every entry with this id is
							// answered.
							for (Iterator<Pair<String, CallbackContext>> it = callbackContexts
									.iterator(); it.hasNext();) {
								Pair<String, CallbackContext> pair = it.next();
								if (pair.first.equals(requestId)) {
									if (rCode == AMapException.CODE_AMAP_SUCCESS) {
										sendRegeocodeAddress(pair.second,
												result);
									} else {
										pair.second
												.error("获取地址失败.code："
														+ rCode);
									}
									it.remove();
								}
							}
						}

						@Override
						public void onGeocodeSearched(GeocodeResult result,
								int rCode) {
						}
					});
		}
		// Stored before the query is sent so the entry already exists when the asynchronous result
		// reaches the listener.
		callbackContexts.add(new Pair<String, CallbackContext>(requestId,
				callbackContext));
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude,
				longitude), 200, GeocodeSearch.AMAP);
		query.setExtensions(requestId);
		geocoderSearch.getFromLocationAsyn(query);
	}

	private void sendRegeocodeAddress(CallbackContext callbackContext,
			RegeocodeResult result) {
		RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
		// The returned coordinates come from the original query point, not from the resolved
		// address.
		LatLonPoint point = result.getRegeocodeQuery().getPoint();
		JSONObject json = new JSONObject();
		try {
			json.put("latitude", point.getLatitude());
			json.put("longitude", point.getLongitude());
			json.put("province", regeocodeAddress.getProvince());
			json.put("province", regeocodeAddress.getProvince());
			json.put("city", regeocodeAddress.getCity());
			json.put("district", regeocodeAddress.getDistrict());
			json.put("address", regeocodeAddress.getFormatAddress());
			json.put("adCode", regeocodeAddress.getAdCode());
		} catch (Exception e) {
			Log.e("地址信息转json失败", e.toString());
			callbackContext.error("地址信息转json失败：" + e.getMessage());
			return;
		}
		callbackContext.success(json);
	}
}
