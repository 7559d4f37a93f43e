/*
 * Declares an IOException subtype that callers can catch apart from other I/O failures.
 */
package com.alvefen.mobile

import java.io.IOException

private class PreviewImageStillLoading : IOException()
