/*
 * Holds a suspend run that returns at once and does no work.
 */
package com.alvefen.mobile.accounts

internal class AccountControllerNoop {
	suspend fun run() {
	}
}
