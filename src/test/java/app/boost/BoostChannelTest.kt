/*
 * Robolectric tests that call the boost channel the way Dart would, through the launcher
 * activity's messenger, and compare each answer with device state faked by Robolectric shadows and
 * by the MediaLibrary provider. setUp empties the shared provider rows before registering the
 * provider and starting the app, so rows from one test never reach the next. install and file
 * build fake packages and APK files of known size, and call blocks on await until the reply has
 * been posted back to the main looper. The trash test alone skips await, since its reply waits for
 * an activity result.
 */
package app.boost

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.Settings
import com.elvivan.flutter_bridge.MainActivity
import com.elvivan.flutter_bridge.await
import com.elvivan.flutter_bridge.startApp
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BoostChannelTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: BinaryMessenger

    /**
     * Fails the test if no reply has arrived after ten seconds of running the main looper.
     */
    private fun call(method: String, args: Map<String, Any?>? = null) =
        dart.callFromDart(BoostChannelHandler.CHANNEL_NAME, method, args).await()

    /**
     * Each fake package gets a solid colour icon so icon encoding has something to draw, plus
     * optional base and split APK paths for the size checks.
     */
    private fun install(pkg: String, label: String, flags: Int = 0, apk: File? = null, split: File? = null) {
        val app = ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = label; this.flags = flags
            sourceDir = apk?.path; splitSourceDirs = split?.let { arrayOf(it.path) }
        }
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        shadowOf(activity.packageManager).setApplicationIcon(pkg, ColorDrawable(0xff3366cc.toInt()))
    }

    /**
     * A temp file of exactly this many zero bytes, so each APK's size is known in advance.
     */
    private fun file(bytes: Int) = File.createTempFile("apk", ".apk").apply { writeBytes(ByteArray(bytes)) }

    @Before
    fun setUp() {
        // The rows sit in a companion list shared by every provider instance, so they survive
        // between tests unless cleared here.
        MediaLibrary.rows.clear()
        Robolectric.setupContentProvider(MediaLibrary::class.java, MediaStore.AUTHORITY)
        val started = startApp()
        activity = started.first
        dart = started.second
    }

    @Test
    fun thirdPartyAppsAreUserAppsOtherThanItself() {
        install("com.example.notes", "Notes")
        // A FLAG_SYSTEM app and a FLAG_UPDATED_SYSTEM_APP app are both left out, and the test
        // app's own package is not listed either, so only Notes is expected.
        install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM)
        install("com.android.chrome", "Chrome", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        assertEquals(listOf(mapOf("package" to "com.example.notes", "name" to "Notes")), call("getThirdPartyApps").value)
    }

    @Test
    fun resolveAppsMatchesKeysInTheCommentedOrder() {
        install("com.tencent.mm", "WeChat")
        install("org.chat.qq", "Chat")
        install("com.example.jot", "Cloud Notes")
        install("com.example.cacheclean", "Cleaner")
        // An exact package name maps to itself and one alias key also reaches that package;
        // "cloudnotes" reaches the app labelled Cloud Notes, and "qqcache1" and "mycacheclean",
        // which contain the last segment of a package, are matched. "cache" and "ple", which only
        // occur inside package names, and "douyin" get no entry at all rather than a null one.
        val keys = listOf("cache", "com.tencent.mm", "weixin", "douyin", "qqcache1", "cloudnotes", "mycacheclean", "ple")
        @Suppress("UNCHECKED_CAST")
        val apps = call("resolveApps", mapOf("keys" to keys)).value as Map<String, Map<String, Any>>
        assertEquals(
            mapOf(
                "com.tencent.mm" to "com.tencent.mm", "weixin" to "com.tencent.mm", "qqcache1" to "org.chat.qq",
                "cloudnotes" to "com.example.jot", "mycacheclean" to "com.example.cacheclean",
            ),
            apps.mapValues { it.value["package"] },
        )
        assertEquals("WeChat", apps["weixin"]!!["name"])
        val icon = apps["weixin"]!!["icon"] as ByteArray
        // The icon bytes must begin with 0x89 and 'P', the first two bytes of the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), icon.copyOf(2))
        // With no keys argument the answer is an empty map, not an error.
        assertEquals(emptyMap<String, Any>(), call("resolveApps").value)
    }

    @Test
    fun runningAppsAreThirdPartyAppsResumedInTheLastHalfHour() {
        install("com.example.recent", "Recent")
        install("com.example.old", "Old")
        install("com.android.dialer", "Dialer", ApplicationInfo.FLAG_SYSTEM)
        val usage = shadowOf(activity.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        val now = System.currentTimeMillis()
        val resumed = UsageEvents.Event.ACTIVITY_RESUMED
        usage.addEvent("com.example.recent", now - 60_000, resumed)
        // This app resumed 31 minutes ago, just outside the half-hour window; the dialer is a
        // system app and the test app's own package is excluded, leaving only com.example.recent.
        usage.addEvent("com.example.old", now - 31 * 60_000, resumed)
        usage.addEvent("com.android.dialer", now - 60_000, resumed)
        usage.addEvent(activity.packageName, now - 60_000, resumed)
        @Suppress("UNCHECKED_CAST")
        val apps = call("getRunningApps").value as List<Map<String, Any>>
        assertEquals(listOf("com.example.recent" to "Recent"), apps.map { it["package"] to it["name"] })
    }

    @Test
    fun sizesOfMediaStorageApksAndMemory() {
        // Each collection is summed separately: images give 100 + 200 = 300 bytes and the single
        // video gives 1000.
        MediaLibrary.rows += mapOf("uri" to MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_size" to 100L)
        MediaLibrary.rows += mapOf("uri" to MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_size" to 200L)
        MediaLibrary.rows += mapOf("uri" to MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_size" to 1000L)
        assertEquals(mapOf("imageBytes" to 300L, "videoBytes" to 1000L), call("getMediaSize").value)

        // Registered as 100 blocks, 50 free and 40 available; the answer of 40 blocks times the
        // block size shows that available blocks are used, not free ones.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40)
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, call("getFreeBytes").value)

        // Measured first so only the change is checked: the game adds its 10-byte base APK plus
        // its 5-byte split, while the 1000-byte system app adds nothing, giving before + 15.
        val before = call("getInstalledApksSize").value as Long
        install("com.example.game", "Game", apk = file(10), split = file(5))
        install("com.android.phone", "Phone", ApplicationInfo.FLAG_SYSTEM, apk = file(1000))
        assertEquals(before + 15, call("getInstalledApksSize").value)

        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The three MemoryInfo fields come back under the keys totalBytes, availBytes and
        // lowMemory.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8000; availMem = 3000; lowMemory = true })
        assertEquals(mapOf("totalBytes" to 8000L, "availBytes" to 3000L, "lowMemory" to true), call("getMemoryInfo").value)
    }

    @Test
    fun queryVideosSkipsRowsWithoutAPath() {
        val video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        MediaLibrary.rows += mapOf("uri" to video, "_data" to "/sdcard/a.mp4", "_size" to 10L, "duration" to 5000L,
            "date_added" to 1L, "date_modified" to 2L)
        // A row with a null path is dropped; the first row's columns come back under camelCase
        // keys.
        MediaLibrary.rows += mapOf("uri" to video, "_data" to null, "_size" to 20L)
        assertEquals(
            listOf(mapOf("path" to "/sdcard/a.mp4", "size" to 10L, "duration" to 5000L, "dateAdded" to 1L, "dateModified" to 2L)),
            call("queryVideos").value,
        )
    }

    @Test
    fun videoThumbnailScalesTheLongestSideTo240() {
        // A 1920x1080 frame scaled so its longest side is 240 gives 240x135, since 1080 * 240 /
        // 1920 = 135.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/b.mp4", 0, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        val jpeg = call("getVideoThumbnail", mapOf("path" to "/sdcard/b.mp4")).value as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(240 to 135, bitmap.width to bitmap.height)
        // A missing path and a path with no frame both give null rather than an error.
        assertNull(call("getVideoThumbnail").value)
        assertNull(call("getVideoThumbnail", mapOf("path" to "/sdcard/no-frame.mp4")).value)
    }

    @Test
    fun scanMediaFileHandsThePathToTheScanner() {
        // The scanner shadow records every path it was asked to scan.
        call("scanMediaFile", mapOf("path" to "/sdcard/c.jpg"))
        assertTrue("/sdcard/c.jpg" in ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun trashMediaFilesAnswersWhenTheActivityGetsTheResult() {
        // An empty list, or paths with no media row, answer 0 at once and start no confirmation
        // request.
        assertEquals(0, call("trashMediaFiles", mapOf("paths" to emptyList<String>())).value)
        assertEquals(0, call("trashMediaFiles", mapOf("paths" to listOf("/sdcard/unknown.jpg"))).value)
        assertNull(shadowOf(activity).lastIntentSenderRequest)

        // Only d.jpg has a row, so the request covers one file; the reply stays open until the
        // activity gets the result for request code 161.
        MediaLibrary.rows += mapOf("uri" to MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id" to 7L, "_data" to "/sdcard/d.jpg")
        val paths = mapOf("paths" to listOf("/sdcard/d.jpg", "/sdcard/unknown.jpg"))
        val agreed = dart.callFromDart(BoostChannelHandler.CHANNEL_NAME, "trashMediaFiles", paths)
        assertFalse(agreed.answered)
        val request = shadowOf(activity).lastIntentSenderRequest
        assertEquals(161, request.requestCode)
        // The result goes through MainActivity.onActivityResult, so the stored boost handler must
        // claim code 161; an OK result answers the matched count, 1 here.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        assertEquals(1, agreed.value)

        // A cancelled confirmation answers 0.
        val cancelled = dart.callFromDart(BoostChannelHandler.CHANNEL_NAME, "trashMediaFiles", paths)
        shadowOf(activity).callOnActivityResult(161, Activity.RESULT_CANCELED, null)
        assertEquals(0, cancelled.value)
    }

    @Test
    fun killAppNeedsAPackage() {
        // The package is handed to the activity manager, whose shadow records it as the background
        // package; with no package the answer is false, not an error.
        assertEquals(true, call("killApp", mapOf("package" to "com.example.notes")).value)
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        assertEquals("com.example.notes", shadowOf(am).backgroundPackage)
        assertEquals(false, call("killApp").value)
    }

    @Test
    fun appStorageGivesAppDataAndCacheBytes() {
        // codeBytes, dataBytes and cacheBytes of the default volume for the current user come back
        // as appBytes, dataBytes and cacheBytes.
        val stats = StorageStats().apply { codeBytes = 10; dataBytes = 20; cacheBytes = 5 }
        val ssm = activity.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
        shadowOf(ssm).addStorageStats(StorageManager.UUID_DEFAULT, "com.example.notes", Process.myUserHandle(), stats)
        assertEquals(
            mapOf("appBytes" to 10L, "dataBytes" to 20L, "cacheBytes" to 5L),
            call("getAppStorage", mapOf("package" to "com.example.notes")).value,
        )
        // Without a package the call fails with error code ARG instead of answering.
        assertEquals("ARG", call("getAppStorage").errorCode)
    }

    @Test
    fun usageAccessIsGrantedOnlyWhenAllowed() {
        val appOps = shadowOf(activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        // MODE_DEFAULT counts as not granted; only MODE_ALLOWED gives true.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, AppOpsManager.MODE_DEFAULT)
        assertEquals(false, call("hasUsageAccess").value)
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(true, call("hasUsageAccess").value)
    }

    @Test
    fun settingsScreensAreStarted() {
        // Each call starts a settings screen; openAppDetails points at the package through a
        // package: URI and fails with ARG when no package is given.
        call("openUsageAccessSettings")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        call("openAppDetails", mapOf("package" to "com.example.notes"))
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.example.notes", details.action to details.dataString)
        assertEquals("ARG", call("openAppDetails").errorCode)
    }
}
