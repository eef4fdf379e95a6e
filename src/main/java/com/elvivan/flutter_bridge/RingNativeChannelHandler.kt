/*
 * Handles the Flutter method-channel call "startMobileApp" by opening an installed app by package
 * name, or otherwise downloading an APK with the system DownloadManager and opening the installer
 * when the download completes. A download runs in this order: onMethodCall, launchOrDownload,
 * startDownload, then a completion broadcast reaches finishDownload, which calls
 * isDownloadSuccessful and then installApk. Three fields hold state across calls: downloadId, the
 * completion receiver and a timeout task. A downloadId other than -1 blocks a second download
 * until releaseDownload resets all three after completion, failure or timeout. Errors appear only
 * as toasts; the Dart side gets success(null) before any launch or download finishes.
 */
package com.elvivan.flutter_bridge

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 处理 `startMobileApp`：原生打开第三方 App，未安装时用系统下载器下载。
 * 参数说明：
 * - `url`：下载地址（可为空）
 * - `appPackageName`：已安装 App 的包名
 * - `isSilentDownload`：仅影响是否给 [android.app.DownloadManager] 设置静默通知，**不**表示由插件实现静默安装。
 * 已安装则打开应用；未安装则下载完成后打开系统安装界面。
 */
class RingNativeChannelHandler(context: Context) : MethodChannel.MethodCallHandler {

    /**
     * Toasts, receiver registration and activity starts all use this non-activity context, which
     * is why every started intent adds FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext = context.applicationContext
    /**
     * Runs the timeout task on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // -1 表示当前没有进行中的下载
    private var downloadId = -1L
    /**
     * Non-null only while a download is pending; releaseDownload unregisters it and sets it to
     * null.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Kept so cancelTimeout can remove the posted runnable before it fires.
     */
    private var timeoutTask: Runnable? = null

    /**
     * Missing arguments become "" or false rather than failing, and the reply is sent right away,
     * before the launch or download has finished.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "startMobileApp") {
            val downloadUrl = call.argument<String>("url").orEmpty()
            val packageName = call.argument<String>("appPackageName").orEmpty()
            val isSilentDownload = call.argument<Boolean>("isSilentDownload") ?: false
            launchOrDownload(downloadUrl, packageName, isSilentDownload)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    /**
     * 已安装则启动；未安装则调用 [startDownload]。
     * @param isSilentDownload 传入系统下载器的通知可见性（静默 / 前台），非「无感安装」。
     */
    private fun launchOrDownload(url: String, packageName: String, isSilentDownload: Boolean) {
        try {
            // An empty package name skips the launch check and goes straight to the download.
            if (packageName.isNotEmpty()) {
                // This returns null when the package has no launch intent, for example when it is
                // not installed, so that case falls through to startDownload.
                val intent = appContext.packageManager.getLaunchIntentForPackage(packageName)
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    appContext.startActivity(intent)
                    return
                }
            }
            startDownload(url, isSilentDownload)
        } catch (e: Exception) {
            showToast("参数解析异常")
        }
    }

    private fun startDownload(url: String, isSilentDownload: Boolean) {
        if (url.isEmpty()) {
            showToast("下载链接异常")
            return
        }

        // Only one download at a time: a second request while downloadId is set only shows a
        // toast.
        if (downloadId != -1L) {
            showToast("应用启动中，请稍候")
            return
        }

        try {
            val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The timestamp keeps each file name distinct, so a new download does not overwrite an
            // earlier APK.
            val fileName = "ring_${System.currentTimeMillis()}.apk"
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(APK_MIME_TYPE)
                setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, fileName)
                if (isSilentDownload) {
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                } else {
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setTitle("下载中")
                }
            }
            // downloadId is set before the receiver is registered, so the id check in onReceive
            // already has the right value when a broadcast arrives.
            downloadId = dm.enqueue(request)
            registerDownloadReceiver()
            scheduleTimeout()
            if (!isSilentDownload) {
                showToast("正在下载，请稍候…")
            }
        } catch (e: Exception) {
            // Clears any partly set state, including a receiver already registered, so a later
            // call can start a new download.
            releaseDownload()
            showToast("下载失败")
        }
    }

    private fun registerDownloadReceiver() {
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing extra becomes -1, and broadcasts for other downloads are dropped by
                // the id comparison.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                if (id != downloadId) return
                finishDownload(id)
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the flag argument is available; exporting lets the system's
            // download-complete broadcast reach this receiver.
            appContext.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * Every early return and exception shows a toast, and the finally block always calls
     * releaseDownload, so the next request is never blocked.
     */
    private fun finishDownload(id: Long) {
        try {
            val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            if (!isDownloadSuccessful(dm, id)) {
                showToast("下载失败")
                return
            }
            val apkUri = dm.getUriForDownloadedFile(id)
            if (apkUri == null) {
                showToast("下载失败")
                return
            }
            installApk(apkUri)
        } catch (e: Exception) {
            showToast("下载失败")
        } finally {
            releaseDownload()
        }
    }

    /**
     * 打开系统安装界面。
     * 本方法不查询 [android.content.pm.PackageManager.canRequestPackageInstalls]。
     */
    private fun installApk(apkUri: Uri) {
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI from
        // getUriForDownloadedFile.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            appContext.startActivity(intent)
        } catch (e: Exception) {
            showToast("安装失败")
        }
    }

    /**
     * Returns true only when the first row's status is STATUS_SUCCESSFUL; a null cursor, an empty
     * cursor, a missing column or an exception all give false.
     */
    private fun isDownloadSuccessful(dm: DownloadManager, id: Long): Boolean {
        var cursor: Cursor? = null
        return try {
            cursor = dm.query(DownloadManager.Query().setFilterById(id))
            if (cursor == null || !cursor.moveToFirst()) return false
            val col = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (col < 0) return false
            cursor.getInt(col) == DownloadManager.STATUS_SUCCESSFUL
        } catch (e: Exception) {
            false
        } finally {
            // Closes the cursor on every path, including the early returns inside try.
            cursor?.close()
        }
    }

    /**
     * Cancelling first keeps at most one timeout pending. When it fires, only this handler's state
     * is released; the DownloadManager entry is not removed, and a later completion broadcast is
     * no longer received.
     */
    private fun scheduleTimeout() {
        cancelTimeout()
        val task = Runnable { releaseDownload() }
        mainHandler.postDelayed(task, TIMEOUT_MS)
        timeoutTask = task
    }

    private fun cancelTimeout() {
        timeoutTask?.let { mainHandler.removeCallbacks(it) }
        timeoutTask = null
    }

    private fun releaseDownload() {
        // Cancelling the timeout here stops a stale timeout from clearing a newer download's
        // state.
        cancelTimeout()
        downloadReceiver?.let {
            try {
                // Any exception thrown while unregistering is ignored, so the fields below are
                // still reset.
                appContext.unregisterReceiver(it)
            } catch (e: Exception) {
            }
        }
        downloadReceiver = null
        downloadId = -1L
    }

    private fun showToast(message: String) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val CHANNEL_NAME = "com.elvivan.flutter/ring_native"
        const val LOG_TAG = "RingNativeHandler"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        /**
         * 10 × 60 × 1000 = 600000 ms, which is ten minutes.
         */
        const val TIMEOUT_MS = 10 * 60 * 1000L
    }
}
