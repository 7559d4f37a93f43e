/*
 * One connection with its state and an optional JSON envelope.
 */
package com.alvefen.mobile.accounts

import org.json.JSONObject

data class DeviceConnection(val id: String, val state: DeviceConnectionState, val envelope: JSONObject?)
