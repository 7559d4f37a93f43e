/*
 * Sign-in flow steps; reset has its own address and code steps.
 */
package com.alvefen.mobile.accounts

enum class SignInStep { ADDRESS, CODE, PASSWORD, RESET_ADDRESS, RESET_CODE }
