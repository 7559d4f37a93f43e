/*
 * Predicate over any value that is true only for a commonmark TableCell, so null yields false.
 */
package com.alvefen.mobile

import org.commonmark.ext.gfm.tables.TableCell

private object TableCellFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is TableCell
    }
}
