package com.elvivan.flutter_bridge

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.DartReply
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Starts the launcher activity as the app does; its engine's messenger is the Dart side's end. */
fun startApp(): Pair<MainActivity, BinaryMessenger> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return activity to activity.flutterEngine!!.dartExecutor.binaryMessenger
}

/** Lets the main looper run until a reply that a background thread posts back has arrived. */
fun DartReply.await(): DartReply {
    val deadline = System.currentTimeMillis() + 10_000
    while (!answered && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    check(answered) { "no answer" }
    return this
}
