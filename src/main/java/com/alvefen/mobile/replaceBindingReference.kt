/*
 * Exposes AppController's replaceBinding as an unbound reference that takes the controller first.
 */
package com.alvefen.mobile

internal val replaceBindingReference = AppController::replaceBinding
