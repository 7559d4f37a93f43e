/*
 * One decoded diff line; markedText puts its kind's marker back before the text.
 */
package com.alvefen.mobile

internal data class FileDiffLine(
    val kind: FileDiffLineKind,
    val text: String,
    val oldNumber: Long?,
    val newNumber: Long?,
) {
    val markedText: String
        get() = kind.marker + text
}
