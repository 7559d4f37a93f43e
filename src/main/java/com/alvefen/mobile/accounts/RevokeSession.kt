/*
 * Revokes a device on the server, then drops matching local host state and reloads devices.
 */
package com.alvefen.mobile.accounts

import org.json.JSONObject

internal suspend fun AccountController.revokeSession(kind: String, id: String) {
    // Revoking this phone's own id returns silently without any request.
    if (kind == "phone" && id == phoneId) return
    val session = requireSession()
    if (kind == "host") {
        val macId = (activeBinding() ?: suspendedBinding)?.accountConnection?.macId
        // A host that is currently bound cannot be revoked while switching is blocked.
        if (macId == id && switchBlocked()) {
            throw DeviceActionException("请等待上传或发送完成后再移除。")
        }
    }
    api.request("device/revoke", JSONObject().put("role", kind).put("id", id), session)
    if (kind == "host") {
        if (recoveryTarget?.macId == id) saveRecoveryTarget(session, null)
        if (recovery?.macId == id) resetRecovery()
        releaseLocal(session, id)
    }
    readDevices(session, register(session))
}
