/*
 * Merges frame items with the page's visible items for a turn, and resolves a selected item
 * against the merged list.
 */
package com.alvefen.mobile

class TaskView(
  val turnId: String?,
  val page: TaskViewPage?,
  val currentStep: TaskViewStep?,
  val recentSteps: List<TaskViewStep>,
  val frames: List<TaskViewItem>,
) {
  /**
   * The first frame's id tags the current frame set, so a frame selection can be checked for
   * staleness.
   */
  val frameGeneration: String? = frames.firstOrNull()?.id
  val items: List<TaskViewItem> =
    if (frames.isEmpty()) {
      page?.visibleItems(turnId).orEmpty()
    } else {
      (frames + page?.visibleItems(turnId).orEmpty()).sortedByDescending { it.capturedAtMs }
    }
  val entryItem: TaskViewItem? = items.firstOrNull()
  val hasContent: Boolean
    get() = items.isNotEmpty() ||
      page?.nextCursor != null ||
      currentStep != null ||
      recentSteps.isNotEmpty()

  fun displayedItem(selected: TaskViewItem, openedGeneration: String? = null): TaskViewItem? {
    // A frame opened under another generation yields null; frames match by equality, other items
    // by id and turnId.
    if (selected.isFrame && openedGeneration != frameGeneration) return null
    return items.firstOrNull {
      if (selected.isFrame) it == selected
      else !it.isFrame && it.id == selected.id && it.turnId == selected.turnId
    }
  }

  fun withPage(inventory: TaskViewPage?): TaskView {
    // An equal page returns this same instance, so no new view is built.
    if (inventory == page) return this
    return TaskView(turnId, inventory, currentStep, recentSteps, frames)
  }
}
