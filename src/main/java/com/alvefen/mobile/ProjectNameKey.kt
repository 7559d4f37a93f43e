/*
 * Function value that maps a project to its name.
 */
package com.alvefen.mobile

private val projectNameKey: (Project) -> String = Project::name
