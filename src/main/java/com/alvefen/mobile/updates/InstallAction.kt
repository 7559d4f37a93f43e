/*
 * An outcome naming either a file to launch or the Permission case.
 */
package com.alvefen.mobile.updates

import java.io.File

sealed interface InstallAction {
    data class Launch(val file: File) : InstallAction

    data object Permission : InstallAction
}
