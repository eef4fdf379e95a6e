/*
 * Checks that starting the launcher activity registers a handler on each of the six channels: a
 * known method must get a reply other than notImplemented, while an unknown method must be
 * reported as not implemented.
 */
package com.elvivan.flutter_bridge

import app.boost.BoostChannelHandler
import app.flutter.bridge.OneKeyLoginHandler
import app.flutter.bridge.RecordInfoHandler
import app.flutter.bridge.ServiceImHandler
import app.flutter.bridge.ShortcutChannelHandler
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherActivityRegistersAllSixChannels() {
        val (_, dart) = startApp()
        val knownMethods = mapOf(
            BoostChannelHandler.CHANNEL_NAME to "getFreeBytes",
            OneKeyLoginHandler.CHANNEL to "preLogin",
            RecordInfoHandler.CHANNEL to "getRecordInfo",
            ServiceImHandler.CHANNEL to "initUnicorn",
            ShortcutChannelHandler.CHANNEL to "removeAllShortcuts",
            RingNativeChannelHandler.CHANNEL_NAME to "startMobileApp",
        )
        for ((channel, method) in knownMethods) {
            // Known methods get an empty argument map, so each must still produce a reply without
            // its usual arguments.
            val known = dart.callFromDart(channel, method, emptyMap<String, Any>())
            assertTrue(channel, known.answered && !known.notImplemented)
            assertTrue(channel, dart.callFromDart(channel, "noSuchMethod").notImplemented)
        }
    }
}
