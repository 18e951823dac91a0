// Stand-in for AMap's map SDK (no registry serves it): an image for a marker or the my-location
// dot. It holds the bitmap (null if none could be made).
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor implements Cloneable {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    // A new descriptor over the same bitmap.
    @Override
    public BitmapDescriptor clone() {
        return new BitmapDescriptor(bitmap);
    }
}
