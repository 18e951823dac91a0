/*
 * Predicate matching an ItemType whose id equals markerItem's type; a null type never matches.
 */
package com.elbetro.app.map

private class ItemTypeMatcher(private val markerItem: MarkerItem) : (ItemType) -> Boolean {
    override fun invoke(itemType: ItemType): Boolean {
        return markerItem.type?.let { itemType.id == it } ?: false
    }
}
