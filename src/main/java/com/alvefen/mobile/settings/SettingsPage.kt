/*
 * Lists the settings pages with their display titles and works out where the back action leads
 * from each one.
 */
package com.alvefen.mobile.settings

internal enum class SettingsPage(val title: String) {
    MENU("设置"),
    ACCOUNT("账户"),
    SUBSCRIPTION("订阅"),
    AGENT("Agent"),
    DEVICE("我的设备"),
    PROJECTS("项目"),
    ADD_PROJECT("添加项目"),
    ARCHIVED(ArchivePageTitle),
    NOTIFICATIONS("通知"),
    ABOUT("关于"),
    ;

    /**
     * Page to go back to, or null when back should leave the settings flow.
     * Adding a project returns to the project list unless the flow started
     * there and a project was just added.
     */
    fun previousPage(
        startPage: SettingsPage,
        projectAdded: Boolean = false,
    ): SettingsPage? {
        if (this == startPage) return null
        if (this == ADD_PROJECT && projectAdded && startPage == PROJECTS) return null
        // For example, from ADD_PROJECT with startPage MENU this gives PROJECTS, and from PROJECTS
        // it then gives MENU; any other page returns straight to startPage.
        return if (this == ADD_PROJECT) PROJECTS else startPage
    }
}

internal const val ArchivePageTitle = "已归档会话"
