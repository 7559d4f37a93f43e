/*
 * Names the four composer actions: send, pending stop, stop, or send and stop.
 */
package com.alvefen.mobile

internal enum class ComposerAction { SEND, PENDING_STOP, STOP, SEND_AND_STOP }
