/*
 * Exposes TaskViewItem.presentationKey as a plain function value mapping an item to its string.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.TaskViewItem

internal val TaskViewPresentationKey: (TaskViewItem) -> String = TaskViewItem::presentationKey
