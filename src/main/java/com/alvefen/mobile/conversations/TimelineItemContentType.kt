/*
 * Adapts an item-based content-type selector to an index-based one; items[index] is read on each
 * call, so index must be in range.
 */
package com.alvefen.mobile.conversations

internal class TimelineItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
