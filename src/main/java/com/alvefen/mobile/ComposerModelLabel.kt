/*
 * Public label that pairs an optional model name with an optional level.
 */
package com.alvefen.mobile

data class ComposerModelLabel(val name: String?, val level: String?)
