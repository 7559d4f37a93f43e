/*
 * Pairs each sign-in step with its login kind, giving one entry for every combination of email or
 * phone with a step. at() finds the entry with the same kind and the requested step, so moving
 * between steps never switches between email and phone. first() throws if no entry matches.
 */
package com.alvefen.mobile.accounts

// Which sign-in step is being performed, together with the login kind that
// step belongs to.
internal enum class SignInMode(val kind: LoginKind, val step: SignInStep) {
    EMAIL(LoginKind.EMAIL, SignInStep.ADDRESS),
    CODE(LoginKind.EMAIL, SignInStep.CODE),
    PASSWORD(LoginKind.EMAIL, SignInStep.PASSWORD),
    RESET_EMAIL(LoginKind.EMAIL, SignInStep.RESET_ADDRESS),
    RESET_CODE(LoginKind.EMAIL, SignInStep.RESET_CODE),

    // The same steps for a phone login kind, mirroring the email shape.
    PHONE(LoginKind.PHONE, SignInStep.ADDRESS),
    PHONE_CODE(LoginKind.PHONE, SignInStep.CODE),
    PHONE_PASSWORD(LoginKind.PHONE, SignInStep.PASSWORD),
    PHONE_RESET_ADDRESS(LoginKind.PHONE, SignInStep.RESET_ADDRESS),
    PHONE_RESET_CODE(LoginKind.PHONE, SignInStep.RESET_CODE);

    // Jumps to a specific step of the same login kind.
    fun at(step: SignInStep): SignInMode = entries.first { it.kind == kind && it.step == step }
}
