/*
 * Draws one account's label as colored Compose text inside a row, prefixing the account's name.
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class DisconnectLabel(private val mac: AccountMac) {
  @Composable
  operator fun RowScope.invoke() {
    Text(text = "断开${mac.name}", color = Color(0xFFAA3947))
  }
}
