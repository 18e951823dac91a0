/*
 * Function object mapping an ItemType to its own icon descriptor.
 */
package com.elbetro.app.map

import com.amap.api.maps.model.BitmapDescriptor

private object IconOfItemType : (ItemType) -> BitmapDescriptor {
    override fun invoke(itemType: ItemType): BitmapDescriptor {
        return itemType.icon
    }
}
