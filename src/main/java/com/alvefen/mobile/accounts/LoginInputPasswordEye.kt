/*
 * Wraps PasswordEye as a composable lambda bound to one tint and a shared visibility state.
 */
package com.alvefen.mobile.accounts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class LoginInputPasswordEye(
    private val tint: Color,
    private val showPasswordDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading value here makes recomposition follow each toggle.
        PasswordEye(showPasswordDelegate.value, tint)
    }
}
