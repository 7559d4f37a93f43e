/*
 * Row content for the change-contact button: one Text whose wording embeds loginKind's label, so
 * it follows the active login kind.
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class SignInContentChangeLabel(
    private val loginKind: LoginKind,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) { Text("更换${loginKind.label}") }
    }
}
