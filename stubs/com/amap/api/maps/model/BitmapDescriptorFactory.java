// Stand-in for AMap's map SDK (no registry serves it): makes BitmapDescriptors. Resources are read
// with the context the last AMapWrapper was made with.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptorFactory {
    private static Context context;

    // Called by AMapWrapper's constructor.
    public static void setContext(Context context) {
        Context app = context.getApplicationContext();
        BitmapDescriptorFactory.context = app != null ? app : context;
    }

    // Like AMap's, a null bitmap gives null.
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

    // The drawable drawn at its own size; null before any map was made.
    public static BitmapDescriptor fromResource(int resId) {
        if (context == null) {
            return null;
        }
        Drawable drawable = context.getResources().getDrawable(resId, context.getTheme());
        if (drawable instanceof BitmapDrawable) {
            return fromBitmap(((BitmapDrawable) drawable).getBitmap());
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return fromBitmap(bitmap);
    }
}
