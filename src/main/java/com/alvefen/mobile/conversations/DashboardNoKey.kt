/*
 * Key function that ignores its argument and always returns null.
 */
package com.alvefen.mobile.conversations

internal object DashboardNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
