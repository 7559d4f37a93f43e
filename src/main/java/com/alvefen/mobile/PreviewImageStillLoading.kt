/*
 * Declares an IOException subtype that callers can catch apart from other I/O failures.
 */
package com.alvefen.mobile

import java.io.IOException

internal class PreviewImageStillLoading : IOException()
