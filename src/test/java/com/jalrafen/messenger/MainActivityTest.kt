package com.jalrafen.messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheSameStoredIdentityOnEveryStart() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val key = first.get().viewModel.state.value.myPublicKeyHex
        assertTrue(key, key.matches(Regex("[0-9a-f]{64}")))
        first.pause().stop().destroy()

        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(key, second.get().viewModel.state.value.myPublicKeyHex)
    }
}
