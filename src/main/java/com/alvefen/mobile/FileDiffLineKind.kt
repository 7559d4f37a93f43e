/*
 * Kinds of diff line, each with its unified diff prefix character.
 */
package com.alvefen.mobile

internal enum class FileDiffLineKind(val marker: Char) {
    CONTEXT(' '), ADD('+'), DELETE('-'), METADATA('\\')
}
