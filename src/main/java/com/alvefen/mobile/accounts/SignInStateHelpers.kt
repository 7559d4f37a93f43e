/*
 * Wraps single writes to Compose state holders and Boolean reads from them, so each call replaces
 * the held value outright and Compose recomposes whatever reads that holder; no helper keeps state
 * of its own.
 */
package com.alvefen.mobile.accounts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

// State-setter and state-reader helpers used by the sign-in screen.
private fun setSignInMode(state: MutableState<SignInMode>, mode: SignInMode) { state.value = mode }
private fun setEmailField(state: MutableState<String>, value: String) { state.value = value }
private fun setPasswordField(state: MutableState<String>, value: String) { state.value = value }
/**
 * Holds a TextFieldValue rather than a String, so cursor position and selection are replaced
 * together with the text.
 */
private fun setCodeField(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
private fun setPhoneField(state: MutableState<String>, value: String) { state.value = value }
private fun setCountryField(state: MutableState<String>, value: String) { state.value = value }
private fun setNameField(state: MutableState<String>, value: String) { state.value = value }
private fun setDetailField(state: MutableState<String>, value: String) { state.value = value }
/**
 * Writes longValue, the primitive slot of MutableLongState, so deadlines are stored without
 * boxing.
 */
private fun setResendDeadline(state: MutableLongState, value: Long) { state.longValue = value }
private fun setCooldownDeadline(state: MutableLongState, value: Long) { state.longValue = value }
private fun setMessageText(state: MutableState<String>, value: String) { state.value = value }
private fun setTimerDeadline(state: MutableLongState, value: Long) { state.longValue = value }
/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun loginInputFlag(state: State<Boolean>): Boolean = state.value
private fun verificationCodeFlag(state: State<Boolean>): Boolean = state.value
