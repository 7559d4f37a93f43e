/*
 * Three states for a connection row: idle, connecting or connected.
 */
package com.alvefen.mobile.accounts

enum class DeviceConnectionRow { IDLE, CONNECTING, CONNECTED }
