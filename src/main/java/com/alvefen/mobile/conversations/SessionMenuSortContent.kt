/*
 * Renders the sort sub-page of the session menu, with one choice per DashboardSessionSort entry in
 * declaration order and the current sort marked. Picking an option reports it through
 * onSortSelected and clears page to close the sub-page.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvefen.mobile.muted

internal class SessionMenuSortContent(
    private val canSortByCreation: Boolean,
    private val sort: DashboardSessionSort,
    private val onSortSelected: (DashboardSessionSort) -> Unit,
    private val page: MutableState<MenuPage?>,
) {
    @Composable
    operator fun invoke() {
        DashboardSessionSort.entries.forEach { option ->
            SessionMenuChoice(option.label, sort == option, enabled = canSortByCreation || option == DashboardSessionSort.RECENT_ACTIVITY) {
                onSortSelected(option)
                // Leave the sub-page after a choice.
                page.value = null
            }
        }
        // In that same case a muted note appears below the options to explain why they are
        // disabled.
        if (!canSortByCreation) {
            Text(
                "这些会话暂无创建时间，暂不能按创建时间排序。",
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
                color = muted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
