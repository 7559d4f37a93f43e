/*
 * One membership option to buy: its days and its amountFen price.
 */
package com.alvefen.mobile.accounts

data class MembershipProduct(val days: Int, val amountFen: Int)
