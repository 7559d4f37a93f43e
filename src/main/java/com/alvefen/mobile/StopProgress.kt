/*
 * Two phases of a stop: sending the request, then refreshing state.
 */
package com.alvefen.mobile

enum class StopProgress { REQUESTING, REFRESHING }
