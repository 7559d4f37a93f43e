/*
 * Carries a cursor string and whether anything changed.
 */
package com.alvefen.mobile.connection

data class ActivityUpdate(val cursor: String, val changed: Boolean)
