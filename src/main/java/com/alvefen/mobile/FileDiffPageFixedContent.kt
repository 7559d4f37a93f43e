/*
 * Supplies fixed content for a file-diff page: a back arrow, three status messages used as
 * lazy-list items, a retry label for row-based button content, and a copy glyph. None of them take
 * parameters. Each is created once, and its internal value hands out that same object on every
 * use.
 */
package com.alvefen.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val fileDiffBackIcon: (@Composable () -> Unit) = @Composable {
    // Accessibility services announce this content description, which means returning to the
    // conversation.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回会话")
}

internal val fileDiffLoadingMessage: (@Composable LazyItemScope.() -> Unit) = @Composable {
    // Only this message passes loading = true. The empty and update messages leave that argument
    // at DiffMessage's default.
    DiffMessage(
        message = "正在读取文件差异…",
        loading = true,
    )
}

internal val fileDiffEmptyMessage: (@Composable LazyItemScope.() -> Unit) = @Composable {
    DiffMessage(
        message = "本轮没有可显示的文本差异。",
    )
}

internal val fileDiffUpdateMessage: (@Composable LazyItemScope.() -> Unit) = @Composable {
    DiffMessage(
        message = "请更新电脑上的 AlveFen 以查看文件差异。",
    )
}

internal val fileDiffRetryButtonText: (@Composable RowScope.() -> Unit) = @Composable {
    Text("重试")
}

internal val fileDiffCopyGlyph: (@Composable () -> Unit) = @Composable {
    // The tint is read from MaterialTheme when this runs, so it follows the surrounding theme
    // rather than a caller argument.
    CopyGlyph(color = MaterialTheme.colorScheme.primary, modifier = Modifier)
}
