package com.alvefen.shared

/** Resume receipt states. */
enum class ResumeReceiptState { PENDING, QUEUED, SENT, FAILED, UNKNOWN }
