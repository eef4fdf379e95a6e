/*
 * Robolectric tests of the one-key login and record info channels, each test starting the app
 * afresh through property initialisers. Login results are read both from call replies and from the
 * pre-login callbacks the native side pushes to Dart, which preLoginResults picks out of the
 * messages the messenger sent.
 */
package app.flutter.bridge

import com.elvivan.flutter_bridge.R
import com.elvivan.flutter_bridge.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OneKeyAndRecordInfoTest {
    private val started = startApp()
    private val dart = started.second

    private fun call(method: String, args: Map<String, Any?>? = null) =
        dart.callFromDart(OneKeyLoginHandler.CHANNEL, method, args)

    private fun preLoginResults() =
        dart.sentToDart.filter { it.first == OneKeyLoginHandler.CHANNEL && it.second.method == "onPreLoginResult" }
            .map { it.second.arguments as Map<*, *> }

    @Test
    fun initSdkWithAnAppIdStartsPreLoginAndLoginAuthGivesTheToken() {
        // A valid appId makes initSdk answer code 1022 and push exactly one pre-login result with
        // that same code; a later preLogin pushes a second one.
        val init = call("initSdk", mapOf("appId" to "app-7")).value as Map<*, *>
        assertEquals(1022, init["code"])
        assertEquals(listOf(1022), preLoginResults().map { it["code"] })

        assertEquals(true, call("preLogin").value)
        assertEquals(2, preLoginResults().size)

        val login = call("loginAuth").value as Map<*, *>
        assertEquals(1000, login["code"])
        // The token starts with the appId and appears inside the raw result string.
        assertTrue((login["token"] as String).startsWith("app-7"))
        assertTrue((login["result"] as String).contains(login["token"] as String))
    }

    @Test
    fun initSdkWithoutAnAppIdFailsAndSendsNoPreLoginResult() {
        // Without an appId, init pushes nothing, yet preLogin still answers true and pushes
        // exactly one failing result, and loginAuth answers without a token.
        val init = call("initSdk").value as Map<*, *>
        assertNotEquals(1022, init["code"])
        assertTrue(preLoginResults().isEmpty())

        assertEquals(true, call("preLogin").value)
        assertNotEquals(1022, preLoginResults().single()["code"])

        val login = call("loginAuth").value as Map<*, *>
        assertNotEquals(1000, login["code"])
        assertFalse(login.containsKey("token"))
    }

    @Test
    fun recordInfoComesFromTheStrings() {
        val activity = started.first
        val info = dart.callFromDart(RecordInfoHandler.CHANNEL, "getRecordInfo").value
        assertEquals(
            mapOf("company" to activity.getString(R.string.about_company), "recordNum" to activity.getString(R.string.record_num)),
            info,
        )
        assertTrue((info as Map<*, *>).values.all { (it as String).isNotEmpty() })
    }
}
