/*
 * Predicate over any value that is true only for a commonmark TableRow, so null yields false.
 */
package com.alvefen.mobile

import org.commonmark.ext.gfm.tables.TableRow

private object TableRowFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is TableRow
    }
}
