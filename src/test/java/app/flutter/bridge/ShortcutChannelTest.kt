/*
 * Robolectric tests of the shortcut channel, checked through the dynamic shortcuts the system
 * ShortcutManager holds. call returns only the reply value, and png writes a real 8x8 PNG file
 * whose path serves as an icon.
 */
package app.flutter.bridge

import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.net.Uri
import com.elvivan.flutter_bridge.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShortcutChannelTest {
    private val started = startApp()
    private val shortcuts = started.first.getSystemService(ShortcutManager::class.java)!!

    private fun call(method: String, args: Map<String, Any?>? = null) =
        started.second.callFromDart(ShortcutChannelHandler.CHANNEL, method, args).value

    private fun png() = File.createTempFile("icon", ".png").apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun createShortcutMakesTheOneDynamicShortcutWithTheRouteInItsIntent() {
        // Creating a shortcut replaces any earlier dynamic one, so after "old" and then "sale"
        // only "sale" remains.
        call("createShortcut", mapOf("id" to "old"))
        val args = mapOf("id" to "sale", "label" to "Sale", "iconPath" to png().path, "routePath" to "/shop",
            "routeParamId" to "a=1&=dropped&b=c=d&noValue")
        assertEquals(true, call("createShortcut", args))
        val shortcut = shortcuts.dynamicShortcuts.single()
        assertEquals("sale" to "Sale", shortcut.id to shortcut.shortLabel)
        assertNotNull(shortcut.icon)
        val intent = shortcut.intent!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val uri: Uri = intent.data!!
        // The intent uses the elvivan scheme with the app's package as host and /push as path.
        assertEquals("elvivan://${started.first.packageName}/push", uri.buildUpon().clearQuery().build().toString())
        assertEquals(listOf("routePath", "isUninstall", "a", "b"), uri.queryParameterNames.toList())
        assertEquals(listOf("/shop", "1", "1", "c=d"), uri.queryParameterNames.map { uri.getQueryParameter(it) })
    }

    @Test
    fun createShortcutLabelFallsBackAndAnIdIsNeeded() {
        // An empty or missing label falls back to a fixed text, and no iconPath means no icon.
        for (label in listOf("", null)) {
            call("createShortcut", mapOf("id" to "x", "label" to label))
            val shortcut = shortcuts.dynamicShortcuts.single()
            assertEquals("大量优惠活动", shortcut.shortLabel)
            assertNull(shortcut.icon)
        }
        // Without an id the call answers false and the existing shortcut stays.
        assertEquals(false, call("createShortcut", mapOf("label" to "No id")))
        assertEquals("x", shortcuts.dynamicShortcuts.single().id)
    }

    @Test
    fun batchCreateReplacesTheSetWithEntriesThatHaveAnIdAndRemoveAllClearsIt() {
        // Entries without an id are skipped; a missing, empty or all-invalid list answers false
        // and leaves the current set unchanged.
        val batch = listOf(mapOf("id" to "a", "label" to "A"), mapOf("label" to "no id"), mapOf("id" to "b", "label" to "B"))
        assertEquals(true, call("batchCreateShortcuts", mapOf("shortcuts" to batch)))
        assertEquals(listOf("a", "b"), shortcuts.dynamicShortcuts.map { it.id })

        assertEquals(false, call("batchCreateShortcuts"))
        assertEquals(false, call("batchCreateShortcuts", mapOf("shortcuts" to emptyList<Any>())))
        assertEquals(false, call("batchCreateShortcuts", mapOf("shortcuts" to listOf(mapOf("label" to "no id")))))
        assertEquals(listOf("a", "b"), shortcuts.dynamicShortcuts.map { it.id })

        assertEquals(true, call("removeAllShortcuts"))
        assertEquals(0, shortcuts.dynamicShortcuts.size)
    }
}
