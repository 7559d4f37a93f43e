/*
 * Key selector that maps every item, including null, to null.
 */
package com.alvefen.mobile.conversations

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
