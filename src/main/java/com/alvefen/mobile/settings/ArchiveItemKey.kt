/*
 * Turns a per-item key function into a lookup by list position.
 */
package com.alvefen.mobile.settings

// Maps a list index to the key of the item at that index.
internal class ArchiveItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items; List.get throws otherwise.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
