/*
 * Holds a map camera's type byte, center point, north/south/east/west edges, zoom, bearing and
 * tilt, and converts them into a JSONObject with one key per field.
 */
package com.elbetro.app.currentlocation;

import android.util.Log;

import org.json.JSONObject;

public class CameraBound {
	byte type;
	double centerLatitude;
	double centerLongitude;
	double north;
	double south;
	double east;
	double west;
	float zoom;
	float bearing;
	float tilt;

	JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("centerLatitude", centerLatitude);
			json.put("centerLongitude", centerLongitude);
			json.put("north", north);
			json.put("south", south);
			json.put("east", east);
			json.put("west", west);
			json.put("zoom", zoom);
			json.put("bearing", bearing);
			json.put("tilt", tilt);
			return json;
		} catch (Exception e) {
			Log.e("经纬度矩形区域转换错误", e.toString());
		}
		// If any put throws, the error is only logged and callers get null, never a partly filled
		// object.
		return null;
	}
}
