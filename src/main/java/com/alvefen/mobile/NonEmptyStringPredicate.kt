/*
 * String predicate that is true for any string of one or more characters and false for empty.
 */
package com.alvefen.mobile

private object NonEmptyStringPredicate : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotEmpty()
}
