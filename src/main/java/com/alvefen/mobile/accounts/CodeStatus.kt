/*
 * Draws two stateless parts of a sign-in screen: a status row for a one-time code, with a resend
 * button, and a centered brand header that scales with the available height. The caller owns the
 * countdown, the sending flag, expiry and the resend action. This code only reads those values.
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvefen.mobile.accentInk
import com.alvefen.mobile.amber
import com.alvefen.mobile.ink
import com.alvefen.mobile.muted

@Composable
internal fun CodeStatus(
    expired: Boolean,
    sent: Boolean,
    countdown: Int,
    sending: Boolean,
    onResend: () -> Unit,
    inSheet: Boolean = false,
) {
    // In a sheet the row is centered. Otherwise the label takes weight 1f, which pushes the button
    // to the far end.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (inSheet) Arrangement.Center else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            when {
                // Expiry takes priority over the sent state. The validity hint appears only
                // outside the sheet, so inside the sheet a sent code falls through to the
                // not-received prompt.
                expired -> "验证码已过期"
                sent && !inSheet -> "10 分钟内有效"
                else -> "未收到验证码？"
            },
            Modifier.then(if (inSheet) Modifier else Modifier.weight(1f)),
            color = muted,
            fontSize = 12.sp,
        )
        TextButton(
            onClick = onResend,
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = countdown == 0 && !sending,
            colors =
                if (inSheet) ButtonDefaults.textButtonColors(
                    contentColor = accentInk,
                    disabledContentColor = accentInk,
                ) else ButtonDefaults.textButtonColors(),
            contentPadding =
                if (inSheet) PaddingValues(horizontal = 6.dp) else ButtonDefaults.TextButtonContentPadding,
        ) {
            Text(
                when {
                    countdown == 0 -> "重新发送"
                    inSheet -> "$countdown 秒后重发"
                    else -> "$countdown 秒后可重发"
                },
                fontSize = if (inSheet) 12.sp else TextUnit.Unspecified,
            )
        }
    }
}

/**
 * Hint under the new-password fields: the length rule, or what is wrong with the typed values.
 */
@Composable
internal fun PasswordHint(password: String, repeated: String) {
    // A short password is named before a mismatch, and the mismatch only once the repeat is typed.
    val problem = when {
        password.isNotEmpty() && !validPassword(password) -> "密码至少 8 位。"
        repeated.isNotEmpty() && repeated != password -> "两次输入的密码不一致。"
        else -> null
    }
    Text(
        problem ?: "新密码至少 8 位，两次输入需一致。",
        color = if (problem != null) amber else muted,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
}

@Composable
internal fun LoginBrand(height: Dp, compact: Boolean) {
    // At 620.dp or taller the header uses a 136.dp logo, 32.dp top and 24.dp bottom. At 400.dp it
    // uses 90.dp, 8.dp top (0.dp when compact) and 14.dp bottom.
    val tall = height >= 620.dp
    val logoSize = if (tall) 136.dp else 90.dp
    Column(
        Modifier
            .fillMaxWidth()
            .padding(
                top = if (compact) 0.dp else if (tall) 32.dp else 8.dp,
                bottom = if (tall) 24.dp else 14.dp,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LoginOrbit(logoSize)
        Text(
            "AlveFen",
            color = ink,
            fontSize = 34.sp,
            lineHeight = 42.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "跨设备工作空间",
            color = muted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }
}
