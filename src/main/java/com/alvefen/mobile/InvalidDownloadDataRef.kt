/*
 * Exposes invalidDownloadData as a function value typed to never return.
 */
package com.alvefen.mobile

internal val invalidDownloadDataReference: () -> Nothing = ::invalidDownloadData
