/*
 * Robolectric tests of the customer-service channel and its chat screen. Each test instance starts
 * the app and then configures the Unicorn SDK with an empty key, which leaves it without options,
 * so initUnicorn must run first in any test that needs a configured SDK. chatController builds the
 * chat activity with a serviceGroup extra and runs it through setup; openChat returns that
 * activity.
 */
package app.flutter.bridge

import android.content.Intent
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.flutter.event.UnicornEventHandler
import com.elvivan.flutter_bridge.activity.CSServiceIMActivity
import com.elvivan.flutter_bridge.startApp
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.event.EventCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServiceImTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started = startApp().also { Unicorn.config(app, "", null, null) }
    private val dart = started.second

    private fun call(method: String, args: Map<String, Any?>? = null) =
        dart.callFromDart(ServiceImHandler.CHANNEL, method, args)

    private fun chatController(serviceGroup: String?) =
        Robolectric.buildActivity(CSServiceIMActivity::class.java, Intent(app, CSServiceIMActivity::class.java)
            .putExtra("serviceGroup", serviceGroup)).setup()

    private fun openChat(serviceGroup: String?) = chatController(serviceGroup).get()

    @Test
    fun initUnicornNeedsAKeyAndGivesTheSdkItsOptions() {
        // A call without appKey fails with INVALID_APPKEY and leaves the SDK without options.
        assertEquals("INVALID_APPKEY", call("initUnicorn").errorCode)
        assertNull(Unicorn.options)

        assertEquals(true, call("initUnicorn", mapOf("appKey" to "key-1")).value)
        val options = Unicorn.options!!
        // Notifications open the chat activity; the event factory gives nothing for type 4 and a
        // UnicornEventHandler for type 5, which passes its event through unchanged.
        assertEquals(CSServiceIMActivity::class.java, options.statusBarNotificationConfig!!.notificationEntrance)
        val factory = options.sdkEvents!!.eventProcessFactory!!
        assertNull(factory.eventOf(4))
        val permissionEvent = factory.eventOf(5) as UnicornEventHandler
        var passedOn: Any? = null
        permissionEvent.onEvent("camera", app, object : EventCallback<Any> {
            override fun onProcessEventSuccess(result: Any) { passedOn = result }
        })
        assertEquals("camera", passedOn)
    }

    @Test
    fun startServiceImOpensTheChatOnceConfiguredElseLogsOutAndFails() {
        call("initUnicorn", mapOf("appKey" to "key-1"))
        // Once configured, startServiceIm answers with no error, starts the chat activity with the
        // group as an extra and sets the user id on the SDK.
        val opened = call("startServiceIm", mapOf("serviceGroup" to "42", "userId" to "u1", "userData" to "[]"))
        assertTrue(opened.answered && opened.errorCode == null)
        val intent = shadowOf(started.first).nextStartedActivity
        assertEquals(CSServiceIMActivity::class.java.name to "42", intent.component!!.className to intent.getStringExtra("serviceGroup"))
        assertEquals("u1", Unicorn.userInfo!!.userId)

        // Configuring again with an empty key makes startServiceIm fail with UNICORN_FAILED, clear
        // the user info and start no activity.
        Unicorn.config(app, "", null, null)
        assertEquals("UNICORN_FAILED", call("startServiceIm").errorCode)
        assertNull(Unicorn.userInfo)
        assertNull(shadowOf(started.first).nextStartedActivity)
    }

    @Test
    fun chatScreenShowsTheGroupsFragmentUnderItsToolbar() {
        call("initUnicorn", mapOf("appKey" to "key-1"))
        val chat = openChat("42")
        // The content's first child is a LinearLayout holding the toolbar first; the single
        // fragment's view is a TextView naming the group.
        val content = chat.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val toolbar = content.getChildAt(0) as Toolbar
        assertEquals("在线客服", toolbar.title)
        assertNotNull(toolbar.navigationIcon)
        assertEquals("在线客服 42", (chat.supportFragmentManager.fragments.single().view as TextView).text)

        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(chat.isFinishing)

        // Both a missing group and "abc" fall back to DEFAULT_GROUP_ID.
        for (group in listOf(null, "abc")) {
            val text = (openChat(group).supportFragmentManager.fragments.single().view as TextView).text
            assertEquals("在线客服 ${CSServiceIMActivity.DEFAULT_GROUP_ID}", text)
        }
    }

    @Test
    fun chatScreenKeepsOneShownFragmentWhenRecreated() {
        call("initUnicorn", mapOf("appKey" to "key-1"))
        // After recreation the fragment manager still holds exactly one fragment, with its view
        // attached, so the fragment is not added a second time.
        val chat = chatController("42").recreate().get()
        val fragment = chat.supportFragmentManager.fragments.single()
        assertEquals("在线客服 42", (fragment.view as TextView).text)
        assertTrue(fragment.view!!.isAttachedToWindow)
    }

    @Test
    fun chatScreenClosesWithAToastWhenTheSdkGivesNoFragment() {
        // initUnicorn is not called here, so the screen gets no fragment; it shows a toast and
        // finishes.
        val chat = openChat("42")
        assertEquals("暂时无法联系客服", ShadowToast.getTextOfLatestToast())
        assertTrue(chat.isFinishing)
    }
}
