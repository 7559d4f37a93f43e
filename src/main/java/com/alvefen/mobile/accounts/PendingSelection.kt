package com.alvefen.mobile.accounts

// A mac selected together with the connection it belongs to.
data class PendingSelection(val macId: String, val connectionId: String)
