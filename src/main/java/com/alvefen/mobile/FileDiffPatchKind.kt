/*
 * File change kinds, each paired with its string in patch JSON.
 */
package com.alvefen.mobile

internal enum class FileDiffPatchKind(val wire: String) {
    ADD("add"),
    DELETE("delete"),
    UPDATE("update"),
    RENAME("rename")
}
