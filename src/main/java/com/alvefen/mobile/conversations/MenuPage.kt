/*
 * Lists the pages a menu can show: root, agent and sort.
 */
package com.alvefen.mobile.conversations

internal enum class MenuPage { ROOT, AGENT, SORT }
