/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.alvefen.mobile.conversations

private class ItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
