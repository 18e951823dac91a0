/*
 * Builds the marker icons: a filled circle in a given colour for item types, and the rendered
 * count layout for clusters.
 */
package com.elbetro.app.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.elbetro.app.R

/**
 * 标记图标
 */
object Utils {
    /**
     * A round marker filled with the colour; Color.parseColor throws on a bad colour.
     */
    @JvmStatic
    fun createMarkerBitmap(context: Context, color: String): Bitmap? {
        // parseColor takes forms such as "#RRGGBB" or "#AARRGGBB".
        val fill = Color.parseColor(color)
        // 24 dp in pixels; at density 2.0 this gives a 48 px square and a circle of radius 24
        // touching its edges.
        val size = (24 * context.resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = fill
        Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return bitmap
    }

    /**
     * The cluster's count drawn on the circle of layout ds_map_view_circle_number.
     */
    @JvmStatic
    fun createClusterBitmap(context: Context, item: ClusterItem): Bitmap {
        val view = LayoutInflater.from(context).inflate(R.layout.ds_map_view_circle_number, null)
        view.findViewById<TextView>(R.id.tv_number).text = item.count.toString()
        // Unspecified specs let the layout take its natural size; measure and layout must run
        // before draw, or the zero width would make createBitmap throw.
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
