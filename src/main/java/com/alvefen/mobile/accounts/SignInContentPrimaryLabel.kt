/*
 * Row content for the sign-in mode switch button: a bold accent label chosen from password and
 * reset state, then a small arrow icon.
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvefen.mobile.accentInk

private class SignInContentPrimaryLabel(
    private val passwordStep: Boolean,
    private val loginKind: LoginKind,
    private val resetting: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
            // passwordStep takes priority: when it is true the text offers code login through
            // loginKind's label, whatever resetting is; otherwise resetting picks the
            // return-to-password text, and false gives the use-password text.
            Text(
                if (passwordStep) "使用${loginKind.label}验证码登录"
                else if (resetting) "返回密码登录" else "使用密码登录",
                color = accentInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The arrow is left out while resetting.
            if (!resetting) {
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    null,
                    Modifier.size(16.dp),
                    accentInk,
                )
            }
        }
    }
}
