/*
 * Exception for failed device actions, visible only inside this file.
 */
package com.alvefen.mobile.accounts

private class DeviceActionException(message: String) : Exception(message)
