/*
 * Bundles a confirmation's title, message and button text with an action.
 */
package com.alvefen.mobile.accounts

internal class DeviceConfirmation(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val action: () -> Unit,
)
