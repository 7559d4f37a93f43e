/*
 * Exception for failed device actions, with a message shown to the user.
 */
package com.alvefen.mobile.accounts

internal class DeviceActionException(message: String) : Exception(message)
