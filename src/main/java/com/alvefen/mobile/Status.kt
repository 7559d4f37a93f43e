/*
 * Maps status strings from outside onto fixed states, each carrying a display label.
 */
package com.alvefen.mobile

enum class Status(val label: String) {
  IDLE("待机"), RUNNING("进行中"), WAITING("待确认"), COMPLETED("已完成"),
  READONLY("只读"), OFFLINE("离线"), AVAILABLE("可用"), MISSING("未安装"), SETUP("待配置");

  companion object {
    /**
     * Matching ignores case, and synonyms share a state, so "Done" becomes COMPLETED; any unknown
     * string, including empty, falls to OFFLINE.
     */
    fun from(value: String): Status =
      when (value.lowercase()) {
        "available" -> AVAILABLE
        "missing" -> MISSING
        "setup" -> SETUP
        "idle" -> IDLE
        "running", "active" -> RUNNING
        "waiting", "pending" -> WAITING
        "completed", "done" -> COMPLETED
        "readonly", "read_only" -> READONLY
        "online", "connected", "ready" -> AVAILABLE
        else -> OFFLINE
      }
  }
}
