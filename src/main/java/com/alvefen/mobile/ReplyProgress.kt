/*
 * Lists the stages of a pending reply, each with its display label.
 */
package com.alvefen.mobile

enum class ReplyProgress(val label: String) { WAITING("等待回复"), THINKING("正在思考"), REPLYING("正在回复") }
