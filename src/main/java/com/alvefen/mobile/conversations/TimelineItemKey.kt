/*
 * Adapts an item-based key selector to an index-based one by looking up items[index] and applying
 * key.
 */
package com.alvefen.mobile.conversations

internal class TimelineItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
