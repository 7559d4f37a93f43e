/*
 * Exposes AppController's suspendWorkspaceConnection as an unbound reference that takes the
 * controller first.
 */
package com.alvefen.mobile

internal val suspendWorkspaceConnectionReference = AppController::suspendWorkspaceConnection
