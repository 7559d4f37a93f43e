/*
 * Records one session's target archived flag together with its provider.
 */
package com.alvefen.mobile

internal class ArchiveChange(val provider: ArchiveProvider, val ref: SessionRef, val archived: Boolean)
