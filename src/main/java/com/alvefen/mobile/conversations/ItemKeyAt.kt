/*
 * Maps a list index to the key of the item there; an index outside items throws.
 */
package com.alvefen.mobile.conversations

private class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
