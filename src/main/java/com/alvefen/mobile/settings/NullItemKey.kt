/*
 * Returns null for any item, so no item gets its own key.
 */
package com.alvefen.mobile.settings

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
