/*
 * Adds the account and subscription rows to a settings column, split by a divider; each row's
 * detail text comes from the caller, and tapping it switches the shared page state.
 */
package com.alvefen.mobile.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SettingsAccountEntries(
    accountDetail: String,
    page: MutableState<SettingsPage>,
    subscriptionDetail: String,
) {
    SettingsEntry("账户", AccountIcon, accountDetail, onClick = {
        page.value = SettingsPage.ACCOUNT
    })
    SettingsDivider()
    // The subscription row has the same shape as the account row: the caller's detail string shows
    // on the row, and a tap sets the page.
    SettingsEntry("订阅", SubscriptionIcon, subscriptionDetail, onClick = {
        page.value = SettingsPage.SUBSCRIPTION
    })
}
