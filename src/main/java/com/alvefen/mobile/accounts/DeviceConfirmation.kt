/*
 * Bundles a confirmation's title, message and button text with an action.
 */
package com.alvefen.mobile.accounts

private class DeviceConfirmation(
    val title: String,
    val message: String,
    val button: String,
    val action: () -> Unit,
)
