/*
 * Wraps the controller's dismissError as a plain no-argument callback.
 */
package com.alvefen.mobile.conversations

import com.alvefen.mobile.AppController

internal fun dismissErrorAction(controller: AppController): () -> Unit = controller::dismissError
