/*
 * Renders a floating menu card that shows one of three pages: the root list, the agent filter or
 * the sort options. Root entries open a submenu by writing pageState. Each submenu's back action
 * writes ROOT. Selection callbacks and pageState are passed down to the submenu content.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.line
import com.alvefen.mobile.white

/**
 * Draws the page named by shownPage, while navigation writes to pageState instead, so the visible
 * page changes only when the caller passes a new shownPage on recomposition.
 */
@Composable
internal fun SessionMenuSurface(
    shownPage: MenuPage,
    pageState: MutableState<MenuPage?>,
    agentFilter: String?,
    onAgentSelected: (String?) -> Unit,
    agents: List<Pair<String, String>>,
    canSortByCreation: Boolean,
    sort: DashboardSessionSort,
    onSortSelected: (DashboardSessionSort) -> Unit
) {
    // The card is 172dp wide on the root page and widens to 204dp on either submenu, so its size
    // changes whenever the page switches.
    Surface(
        modifier = Modifier.width(if (shownPage == MenuPage.ROOT) 172.dp else 204.dp),
        shape = RoundedCornerShape(14.dp),
        color = white,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, line)
    ) {
        // Keyed by page so each page gets its own scroll state
        key(shownPage) {
            // The whole page scrolls vertically, so a submenu taller than the available space,
            // such as a long agent list, stays reachable inside the card.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                when (shownPage) {
                    // Root entries only navigate: they change pageState and never call
                    // onAgentSelected or onSortSelected.
                    MenuPage.ROOT -> Column(Modifier.padding(vertical = 4.dp)) {
                        SessionMenuEntry("筛选 Agent", FilterIcon) { pageState.value = MenuPage.AGENT }
                        HorizontalDivider(Modifier.padding(horizontal = 12.dp), color = line)
                        SessionMenuEntry("排序", SortIcon) { pageState.value = MenuPage.SORT }
                    }
                    // Back always returns to ROOT. The current filter, the agent pairs and
                    // pageState are handed to the content unchanged.
                    MenuPage.AGENT -> SessionSubmenu("筛选 Agent", { pageState.value = MenuPage.ROOT }) {
                        SessionMenuAgentContent(agentFilter, onAgentSelected, agents, pageState)()
                    }
                    // Whether sorting by creation time is offered depends on canSortByCreation and
                    // is decided inside the content.
                    MenuPage.SORT -> SessionSubmenu("会话排序", { pageState.value = MenuPage.ROOT }) {
                        SessionMenuSortContent(canSortByCreation, sort, onSortSelected, pageState)()
                    }
                }
            }
        }
    }
}
