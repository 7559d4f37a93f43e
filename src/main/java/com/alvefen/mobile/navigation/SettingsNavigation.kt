package com.alvefen.mobile.navigation

/**
 * 设置页仅在没有打开会话、且记录的导航版本与当前导航版本一致时视为打开。
 */
fun isSettingsOpen(
    settingsAt: Int?,
    navigationVersion: Int,
    sessionOpen: Boolean,
): Boolean = !sessionOpen && settingsAt == navigationVersion
