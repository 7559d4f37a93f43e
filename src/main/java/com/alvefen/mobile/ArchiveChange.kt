/*
 * Records one session's target archived flag together with its provider.
 */
package com.alvefen.mobile

private class ArchiveChange(val provider: ArchiveProvider, val ref: SessionRef, val archived: Boolean)
