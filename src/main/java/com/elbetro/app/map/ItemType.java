package com.elbetro.app.map;

import android.graphics.Bitmap;

import com.amap.api.maps.model.BitmapDescriptor;

/**
 * A marker type: its id, the text of its button, and the colour icon that its button and markers show.
 */
public class ItemType {
	 /**
	  * Package-private: these fields are set and read only within this package.
	  */
	 byte id;
	 String text;
	 Bitmap image;
	 BitmapDescriptor icon;
}
