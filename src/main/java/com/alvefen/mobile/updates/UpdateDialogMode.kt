/*
 * Declares three update dialog modes: automatic, manual and required.
 */
package com.alvefen.mobile.updates

internal enum class UpdateDialogMode { AUTOMATIC, MANUAL, REQUIRED }
