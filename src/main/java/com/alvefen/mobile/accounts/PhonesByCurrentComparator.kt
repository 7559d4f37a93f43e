/*
 * Sorts this phone first, because ids equal to controller.phoneId compare as false, which orders
 * before true.
 */
package com.alvefen.mobile.accounts

import java.util.Comparator

internal class PhonesByCurrentComparator<T>(
    private val controller: AccountController,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int =
        compareValues((a as AccountPhone).id != controller.phoneId, (b as AccountPhone).id != controller.phoneId)
}
