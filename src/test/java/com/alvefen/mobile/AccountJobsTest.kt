package com.alvefen.mobile

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountJobsTest : AppHarness() {
    // J2 + J6: sign in by code, then pairing the stand-in's computer shows its sessions.
    @Test
    fun signInByCodeAndPair() {
        signIn("lin@example.com")
        pairComputer()
    }
}
