/*
 * Lists the pages a menu can show: root, agent and sort.
 */
package com.alvefen.mobile.conversations

private enum class MenuPage { ROOT, AGENT, SORT }
