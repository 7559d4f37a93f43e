/*
 * Content-type selector that ignores its item and always returns null.
 */
package com.alvefen.mobile.conversations

internal val timelineNoContentType: (Any) -> Nothing? = { null }
