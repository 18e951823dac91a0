/*
 * Base marker fields, exposed as plain Java fields through JvmField.
 */
package com.elbetro.app.map

abstract class MarkerData {
    @JvmField
    var id = 0

    @JvmField
    var latitude = 0.0

    @JvmField
    var longitude = 0.0

    @JvmField
    var clickZoom = 0f
}
