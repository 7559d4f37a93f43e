/*
 * A connection is either pending or active; no other states exist.
 */
package com.alvefen.mobile.accounts

enum class DeviceConnectionState { PENDING, ACTIVE }
