/*
 * Turns a per-item content-type function into a lookup by list position.
 */
package com.alvefen.mobile.settings

// Maps a list index to the content type of the item at that index.
internal class ArchiveItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items makes the list access throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
