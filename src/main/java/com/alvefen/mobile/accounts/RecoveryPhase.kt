/*
 * Names the four states that recovery can be in.
 */
package com.alvefen.mobile.accounts

enum class RecoveryPhase { WAITING, CONNECTING, DELAYED, TAKEN_OVER }
