/*
 * Turns a version-1 task-view response into a page of items with a turn, pagination cursor and
 * inventory revision; append chains later pages, and visibleItems filters the merged list.
 */
package com.alvefen.mobile

import org.json.JSONObject

data class TaskViewPage(
  val turnId: String?,
  val items: List<TaskViewItem>,
  val nextCursor: String?,
  val inventoryRevision: String?,
) {
  companion object {
    fun from(response: JSONObject): TaskViewPage? {
      // opt returns the raw value, so a string "1" fails this version check.
      if (response.opt("taskViewVersion") != 1) return null
      val page = response.optJSONObject("taskView") ?: return null
      page.optJSONArray("items") ?: return null
      val turnId = page.stringValue("turnId")
      val items = page.objects("items").mapNotNull { TaskViewItem.from(it) }
      return TaskViewPage(
        turnId = turnId,
        items = items.distinctBy { it.id },
        nextCursor = page.stringValue("nextCursor"),
        inventoryRevision = page.stringValue("inventoryRevision"),
      )
    }

    private fun JSONObject.stringValue(key: String): String? =
      (opt(key) as? String)?.takeIf { it.isNotBlank() }
  }

  /**
   * Keeps this turn's items, but only the first item with a file per objectId.
   */
  fun visibleItems(turn: String?): List<TaskViewItem> {
    val seen = mutableSetOf<String>()
    return items.filter { item ->
      item.turnId == turn && (item.file == null || seen.add(item.objectId))
    }
  }

  /**
   * Null unless turn and revision match and the cursor advanced; on duplicate ids the earlier item
   * wins.
   */
  fun append(next: TaskViewPage): TaskViewPage? {
    if (nextCursor == null || turnId == null || turnId != next.turnId) return null
    if (inventoryRevision != next.inventoryRevision) return null
    if (nextCursor == next.nextCursor) return null
    return copy(
      items = (items + next.items).distinctBy { it.id },
      nextCursor = next.nextCursor,
    )
  }
}
