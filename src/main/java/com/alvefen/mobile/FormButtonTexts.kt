/*
 * Provides the confirm and cancel button labels as RowScope lambdas, so they can be passed
 * straight in as button content. Both use 15.sp text at weight 650, between semibold (600) and
 * bold (700), so the pair matches.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val formsConfirmButtonText: (@Composable RowScope.() -> Unit) = @Composable {
    Text("确定", fontSize = 15.sp, fontWeight = FontWeight(650))
}

internal val formsCancelButtonText: (@Composable RowScope.() -> Unit) = @Composable {
    Text("取消", fontSize = 15.sp, fontWeight = FontWeight(650))
}
