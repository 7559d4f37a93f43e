/*
 * A function object that returns null as the content type for any item.
 */
package com.alvefen.mobile.conversations

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
