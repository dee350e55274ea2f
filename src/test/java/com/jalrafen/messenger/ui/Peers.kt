package com.jalrafen.messenger.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** A second device in the same process: its own preferences and cache, the same system services. */
class SecondDevice(base: Application, private val tag: String) : Application() {
    init {
        // Attaching the real application makes system services and resources resolve through it.
        attachBaseContext(base)
    }

    override fun getApplicationContext(): Context = this
    /**
     * The tag prefix keeps each device's preferences apart within one process.
     */
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("${tag}_$name", mode)
    /**
     * Each device gets a subfolder of the shared cache.
     */
    override fun getCacheDir(): File = File(super.getCacheDir(), tag).apply { mkdirs() }
}

/** This device and a second one, each with its ViewModel; their chats are closed after each test. */
abstract class TwoDevices {
    val a = MessengerViewModel(app())
    val b = MessengerViewModel(SecondDevice(app(), "b"))

    @After
    fun closeChats() {
        a.closeActiveChat()
        b.closeActiveChat()
    }
}

fun app(): Application = ApplicationProvider.getApplicationContext()

/** Keeps the main looper running, as on a device, until [done] holds. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idleFor advances the main looper's clock and runs its tasks; the real sleep lets
        // background threads make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/**
 * Ports start at 17000 and are never reused within the process, two per connect call.
 */
private var nextPort = 17_000

/** Pairs [a] and [b] with each other at [host], each on its own UDP port. */
fun connect(a: MessengerViewModel, b: MessengerViewModel, host: String = "127.0.0.1") {
    val pa = nextPort++
    val pb = nextPort++
    a.updateDraft { copy(draftPeerKey = b.state.value.myPublicKeyHex, draftPeerHost = host, draftPeerPort = "$pb", localPort = "$pa") }
    b.updateDraft { copy(draftPeerKey = a.state.value.myPublicKeyHex, draftPeerHost = host, draftPeerPort = "$pa", localPort = "$pb") }
    // a pairs first, then b.
    assertTrue(a.pair())
    assertTrue(b.pair())
}

/** Runs [block] off the main thread, as the app does with database calls. */
fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().let { e -> e.submit(Callable(block)).get().also { e.shutdown() } }

fun MessengerViewModel.chat(): List<ChatMessage> = state.value.activeChat?.chat.orEmpty()

fun MessengerViewModel.message(text: String): ChatMessage? = chat().firstOrNull { it.text == text }

fun MessengerViewModel.activeId(): String = state.value.activeContactId!!
