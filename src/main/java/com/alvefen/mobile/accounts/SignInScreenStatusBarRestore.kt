/*
 * DisposableEffect cleanup that writes the saved previous light-status-bar flag back.
 */
package com.alvefen.mobile.accounts

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class SignInScreenStatusBarRestore(
    private val bars: WindowInsetsControllerCompat?,
    private val previous: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // A null controller makes this a no-op.
        bars?.isAppearanceLightStatusBars = previous
    }
}
