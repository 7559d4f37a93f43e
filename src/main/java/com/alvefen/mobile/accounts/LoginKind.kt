/*
 * Login choices, each pairing an API name with a display label.
 */
package com.alvefen.mobile.accounts

enum class LoginKind(val apiName: String, val label: String) { EMAIL("email", "邮箱"), PHONE("phone", "手机号") }
