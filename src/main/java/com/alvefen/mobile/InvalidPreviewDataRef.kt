/*
 * Exposes invalidPreviewData as a function value typed to never return.
 */
package com.alvefen.mobile

internal val invalidPreviewDataReference: () -> Nothing = ::invalidPreviewData
