/*
 * A pending membership purchase: its product and an optional checkout URL.
 */
package com.alvefen.mobile.accounts

data class MembershipOrder(val product: MembershipProduct, val checkoutUrl: String?)
