/*
 * Function value that maps a project to its path.
 */
package com.alvefen.mobile

private val projectPathKey: (Project) -> String = Project::path
