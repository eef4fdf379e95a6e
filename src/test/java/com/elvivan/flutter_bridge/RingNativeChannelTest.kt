/*
 * Robolectric tests of the native app-launch channel: startMobileApp either opens an installed
 * package or fetches its APK through the DownloadManager, whose shadow records each request.
 * lastRequest takes the highest download id as the newest request, and finishDownload gives it a
 * status, sends the completion broadcast and runs the main looper so the handler reacts. Every
 * startMobileApp reply answers at once with null, whatever happens afterwards.
 */
package com.elvivan.flutter_bridge

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RingNativeChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = startApp().second
    private val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val downloads = shadowOf(dm)

    private fun lastRequest(): Pair<Long, ShadowDownloadManager.ShadowRequest> {
        val id = dm.query(DownloadManager.Query()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.max()
        }
        return id to shadowOf(downloads.getRequest(id))
    }

    private fun startMobileApp(url: String?, pkg: String? = null, silent: Boolean? = null) {
        val reply = dart.callFromDart(RingNativeChannelHandler.CHANNEL_NAME, "startMobileApp",
            mapOf("url" to url, "appPackageName" to pkg, "isSilentDownload" to silent))
        assertTrue(reply.answered && reply.value == null)
    }

    private fun finishDownload(status: Int) {
        val (id, request) = lastRequest()
        request.status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anInstalledAppIsOpened() {
        // The test app's own package is installed, so it is launched and no download is queued.
        startMobileApp("https://example.com/a.apk", app.packageName)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun aMissingAppIsDownloadedOnceThenInstalled() {
        // A null url only shows an error toast and queues nothing.
        startMobileApp(null, "com.example.missing")
        assertEquals("下载链接异常", ShadowToast.getTextOfLatestToast())

        startMobileApp("https://example.com/a.apk", "com.example.missing", false)
        assertEquals("正在下载，请稍候…", ShadowToast.getTextOfLatestToast())
        // A non-silent download shows a completion notification with a title and saves into the
        // app's external downloads directory.
        val (id, request) = lastRequest()
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED to "下载中", request.notificationVisibility to request.title)
        assertTrue(request.destination.path!!.startsWith(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path))

        // While that download is running, another request only shows a toast and queues nothing,
        // so the count stays at 1.
        startMobileApp("https://example.com/a.apk", "com.example.missing")
        assertEquals("应用启动中，请稍候", ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)

        // A successful completion starts a view intent for the downloaded file's URI typed with
        // APK_MIME_TYPE.
        finishDownload(DownloadManager.STATUS_SUCCESSFUL)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals(dm.getUriForDownloadedFile(id) to RingNativeChannelHandler.APK_MIME_TYPE, installer.data to installer.type)

        // Once the first download is finished a new one can be queued, and a silent one hides its
        // notification.
        startMobileApp("https://example.com/a.apk", silent = true)
        assertEquals(2, downloads.requestCount)
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, lastRequest().second.notificationVisibility)
    }

    @Test
    fun aFailedOrTimedOutDownloadLetsANewOneStart() {
        startMobileApp("https://example.com/a.apk", silent = true)
        // A silent download shows no starting toast.
        assertNull(ShadowToast.getTextOfLatestToast())
        // A failed completion shows a toast, starts no installer and frees the slot for the next
        // download.
        finishDownload(DownloadManager.STATUS_FAILED)
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        startMobileApp("https://example.com/b.apk", silent = true)
        // With no completion within TIMEOUT_MS the pending download is given up, so the third url
        // can still be queued, making three requests in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RingNativeChannelHandler.TIMEOUT_MS))
        startMobileApp("https://example.com/c.apk", silent = true)
        assertEquals(3, downloads.requestCount)
    }
}
