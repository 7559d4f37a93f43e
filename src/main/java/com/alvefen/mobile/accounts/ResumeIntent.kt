package com.alvefen.mobile.accounts

// A recovery intent for a mac.
data class ResumeIntent(val id: String, val macId: String)
