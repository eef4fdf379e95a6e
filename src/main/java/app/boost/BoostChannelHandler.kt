/*
 * Serves a Flutter method channel for app, memory and storage management: register maps each
 * method name to a helper, runs slow work on a new Thread and posts the reply back through
 * runOnUiThread, while quick lookups reply on the calling thread. Package lookups share isUserApp
 * and getAppIconBytes, which turn ApplicationInfo into maps of package, label and PNG icon bytes.
 * Media calls read MediaStore rows into path, size and time maps, and delete files either directly
 * or through a system trash request. That trash request is the only state kept across calls:
 * trashMediaFiles parks the Result and a URI count in two fields, and the host Activity must
 * forward its activity result to onActivityResult so the Result gets answered.
 */
package app.boost

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * 「超级加速」MethodChannel 处理器：应用列表、应用名+图标解析、运行中应用、存储占用、
 * 媒体体积、内存信息、结束后台、应用详情跳转、媒体文件移入回收站。
 */
class BoostChannelHandler(private val activity: Activity) {

    /**
     * THUMBNAIL_SIZE is the square edge in pixels for icons drawn by drawableToBitmap.
     * TRASH_REQUEST_CODE ties startIntentSenderForResult in trashMediaFiles to the check in
     * onActivityResult.
     */
    companion object {
        /**
         * The Dart side must open a MethodChannel with exactly this name, or none of its calls
         * reach this handler.
         */
        const val CHANNEL_NAME = "flutter_center/boost"
        private const val THUMBNAIL_SIZE = 96
        private const val TRASH_REQUEST_CODE = 161
        private const val REQUEST_CODE_STORAGE = 129
    }

    /**
     * Each branch either replies here or hands the Result to a helper that replies later: from a
     * worker thread via runOnUiThread, or, for trashMediaFiles on Android 11 and later, from
     * onActivityResult.
     */
    fun register(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            when (call.method) {
                "getThirdPartyApps" -> Thread { loadThirdPartyApps(result) }.start()
                "resolveApps" -> {
                    // A missing list becomes empty, and collectAppInfo answers an empty list with
                    // an empty map without querying PackageManager.
                    val keys = call.argument<List<String>>("keys") ?: emptyList()
                    // Label loading and PNG encoding for many installed apps can be slow, so this
                    // runs off the main thread.
                    Thread { resolveApps(keys, result) }.start()
                }
                "getRunningApps" -> result.success(getRunningApps())
                "getMediaSize" -> Thread { loadMediaSize(result) }.start()
                "getFreeBytes" -> result.success(getFreeBytes())
                "getInstalledApksSize" -> Thread { loadInstalledApksSize(result) }.start()
                "queryVideos" -> Thread { loadVideos(result) }.start()
                "getVideoThumbnail" -> {
                    val path = call.argument<String>("path")
                    // A missing path is answered with null, the same value Dart gets when frame
                    // extraction fails.
                    if (path == null) result.success(null)
                    else Thread { loadVideoThumbnail(path, result) }.start()
                }
                "scanMediaFile" -> {
                    // The reply is sent at once. MediaScannerConnection scans asynchronously, so a
                    // success here does not mean the scan has finished.
                    call.argument<String>("path")?.let { scanMediaFile(it) }
                    result.success(null)
                }
                "trashMediaFiles" -> {
                    // An absent list becomes empty, and trashMediaFiles answers an empty list with
                    // 0.
                    val paths = call.argument<List<String>>("paths") ?: emptyList()
                    trashMediaFiles(paths, result)
                }
                "killApp" -> {
                    val pkg = call.argument<String>("package")
                    // Without a package the reply is false. With one, the reply is true once
                    // killBackgroundProcesses has been called, whatever that call actually
                    // stopped.
                    if (pkg != null) {
                        killApp(pkg)
                        result.success(true)
                    } else result.success(false)
                }
                "getAppStorage" -> {
                    val pkg = call.argument<String>("package")
                    // A missing package is an ARG error here, unlike killApp, which answers false.
                    if (pkg == null) result.error("ARG", "package 参数缺失", null)
                    else try {
                        // getAppStorage throws below Android 8.0 and when the stats query fails.
                        // Both cases reach Dart as a STORAGE error carrying the exception message.
                        result.success(getAppStorage(pkg))
                    } catch (e: Exception) {
                        result.error("STORAGE", e.message, null)
                    }
                }
                "hasUsageAccess" -> result.success(hasUsageAccess())
                "openUsageAccessSettings" -> {
                    // Settings opens in a new task and the reply goes back at once. Any grant the
                    // user makes shows up only in a later hasUsageAccess call.
                    openUsageAccessSettings()
                    result.success(null)
                }
                "getMemoryInfo" -> result.success(getMemoryInfo())
                "openAppDetails" -> {
                    val pkg = call.argument<String>("package")
                    if (pkg == null) result.error("ARG", "package 参数缺失", null)
                    else {
                        openAppDetails(pkg)
                        result.success(null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    // ---- 已安装第三方应用（返回给 Flutter 的应用列表，含包名 + 名称）----

    /**
     * 列出已安装**用户应用**的包名与展示名。
     * 系统应用（FLAG_SYSTEM / FLAG_UPDATED_SYSTEM_APP）与自身排除。
     */
    @Suppress("DEPRECATION")
    private fun loadThirdPartyApps(result: MethodChannel.Result) {
        // Runs on the worker thread started in register. It drops system apps, updated system apps
        // and this app itself, maps each remaining app to its package and label, then posts the
        // list to the main thread.
        val pm = activity.packageManager
        val list = pm.getInstalledApplications(0)
            .filter { isUserApp(it) && isNotSelfApp(it) }
            .map { toPackageNameLabelMap(pm, it) }
        // Flutter expects Result methods to be called on the platform thread, so the reply hops
        // back through runOnUiThread.
        activity.runOnUiThread { replyList(result, list) }
    }

    private fun replyList(result: MethodChannel.Result, list: List<Map<String, String>>) {
        result.success(list)
    }

    /**
     * Kotlin's infix and binds tighter than ==, so the mask is applied before the comparison. An
     * app counts only when neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP is set, which excludes
     * updated preinstalled apps as well.
     */
    private fun isUserApp(app: ApplicationInfo): Boolean =
        app.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0

    private fun isNotSelfApp(app: ApplicationInfo): Boolean = app.packageName != activity.packageName

    /**
     * The "package" and "name" keys match those used in the resolveApps and getRunningApps
     * entries.
     */
    private fun toPackageNameLabelMap(pm: PackageManager, app: ApplicationInfo): Map<String, String> =
        mapOf(
            "package" to app.packageName,
            "name" to pm.getApplicationLabel(app).toString(),
        )

    // ---- 任务管家查应用名+图标（线程 + runOnUiThread 回复结果）----
    // 包名匹配顺序：忽略系统目录名 → 完整包名 → 别名兜底 →
    //   小写包名末段 → 小写展示名 → 包名“包含关系”兜底。
    @Suppress("DEPRECATION")
    private fun resolveApps(normalizedKeys: List<String>, result: MethodChannel.Result) {
        // The whole lookup runs on this worker thread, and only the reply hops to the main thread.
        val appMap = collectAppInfo(normalizedKeys)
        activity.runOnUiThread { replyResolvedApps(result, appMap) }
    }

    // 按统计键批量解析应用名与图标；未匹配到应用的键不出现在结果中。
    private fun collectAppInfo(normalizedKeys: List<String>): Map<String, Map<String, Any>> {
        // Returning early skips the installed-apps query and all label loading.
        if (normalizedKeys.isEmpty()) return emptyMap()
        val pm = activity.packageManager
        // If the query fails, the list is empty and every index stays empty. Keys can then match
        // only through the full-package and alias lookups, and their label falls back to the
        // package name.
        val installedApps = try {
            pm.getInstalledApplications(0)
        } catch (_: Exception) {
            emptyList()
        }

        // Three indexes are built in one pass: lowercase last package segment to app, normalized
        // label to app, and package to label. Keys can then match without rescanning the list,
        // except in the containment fallback.
        val byLastPart = HashMap<String, ApplicationInfo>()
        val byNormalizedLabel = HashMap<String, ApplicationInfo>()
        val labelByPkg = HashMap<String, String>()

        for (app in installedApps) {
            val pkg = app.packageName
            val lastPart = pkg.substringAfterLast('.').lowercase()
            // putIfAbsent keeps the first app in list order when two packages share a last
            // segment. For example, x.y.notes and z.w.notes both index as "notes", but only the
            // first one can be found this way.
            byLastPart.putIfAbsent(lastPart, app)

            // A label that cannot be read is replaced by the package name, so labelByPkg gets an
            // entry for every app in the list.
            val label = try {
                pm.getApplicationLabel(app).toString()
            } catch (_: Exception) {
                app.packageName
            }
            labelByPkg[app.packageName] = label

            // Labels are lowercased and stripped of whitespace and of the characters in the class.
            // A label such as "My Notes" indexes as "mynotes" and so matches keys written without
            // spaces.
            val normalizedLabel = label.lowercase().replace(Regex("[\\s\u00b7\u30fb\u00b7]+"), "")
            byNormalizedLabel.putIfAbsent(normalizedLabel, app)
        }

        val resultMap = HashMap<String, Map<String, Any>>()

        for (key in normalizedKeys) {
            // Keys with no match are skipped, so the result can hold fewer entries than the keys
            // sent.
            val matchedApp = findPackageInfo(key, installedApps, byLastPart, byNormalizedLabel) ?: continue
            // A match from getApplicationInfo may be absent from labelByPkg; in that case the
            // package name serves as the label.
            val label = labelByPkg[matchedApp.packageName] ?: matchedApp.packageName
            val iconBytes = getAppIconBytes(matchedApp) ?: ByteArray(0)
            val entry = HashMap<String, Any>()
            entry["package"] = matchedApp.packageName
            entry["name"] = label
            // An icon that failed to encode is left out of the entry, not sent as an empty array.
            if (iconBytes.isNotEmpty()) entry["icon"] = iconBytes
            // Entries are keyed by the caller's own key string, so Dart can look up results by
            // what it sent.
            resultMap[key] = entry
        }

        return resultMap
    }

    /**
     * Tries strategies in a fixed order and returns the first hit: ignored folder names, the
     * identifier as a full package name, the alias table, exact last-segment and label lookups,
     * and finally substring containment. For example, "GameData12" lowercases to "gamedata12".
     * Then expandedBase drops the trailing digits to get "gamedata" and the "data" suffix to get
     * "game", so byLastPart is checked for both "gamedata12" and "game".
     */
    private fun findPackageInfo(
        identifier: String,
        installedApps: List<ApplicationInfo>,
        byLastPart: Map<String, ApplicationInfo>,
        byNormalizedLabel: Map<String, ApplicationInfo>,
    ): ApplicationInfo? {
        val normalized = identifier.lowercase()
        // The check uses the lowercased key, so "Cache" is rejected too. A key such as "cache2" is
        // not in the set and goes on.
        if (normalized in ignoredFolderNames) return null
        // At most one suffix is removed, and only after the digits. "appcache" becomes "app", but
        // "app2cache" keeps its digit and becomes "app2".
        val expandedBase = normalized
            .replace(Regex("\\d+$"), "")
            .replace(Regex("(sdk|cache|tmp|data|files)$"), "")

        // 1) 完整包名
        if (identifier.contains('.')) {
            // Only keys containing a dot are tried as package names. The identifier is passed as
            // given, not lowercased.
            try {
                return activity.packageManager.getApplicationInfo(identifier, 0)
            } catch (_: PackageManager.NameNotFoundException) {
                // 继续走兜底策略
            }
        }

        // 2) 知名应用常见别名兜底（英文目录名/拼音兜底）
        val aliasPkg = resolveAliasPackage(normalized)
            ?: resolveAliasPackage(expandedBase)
        // The alias is tried for the raw key and then the stripped key. If the mapped package is
        // not installed, getApplicationInfo throws NameNotFoundException and the search goes on.
        if (aliasPkg != null) {
            try {
                return activity.packageManager.getApplicationInfo(aliasPkg, 0)
            } catch (_: PackageManager.NameNotFoundException) {
                // 继续走包名/名称模糊匹配
            }
        }

        // 3) 统计键本身匹配包末段 / 展示名
        byLastPart[normalized]?.let { return it }
        // The stripped key is looked up only when stripping changed something, which avoids
        // repeating the same lookup.
        if (expandedBase != normalized) {
            byLastPart[expandedBase]?.let { return it }
        }
        // The key is only lowercased, never stripped of spaces the way indexed labels are, so a
        // key containing whitespace cannot hit this index.
        byNormalizedLabel[normalized]?.let { return it }
        if (expandedBase != normalized) {
            byNormalizedLabel[expandedBase]?.let { return it }
        }

        // 4) 包名包含关系兜底
        if (normalized.length >= 4) {
            // Runs only for keys of four or more characters and checks both directions in list
            // order: the package contains the key, or the key contains a last segment of at least
            // four characters. For example, "notesbackup" matches x.y.notes through its "notes"
            // segment, and the first such app in installedApps wins.
            for (app in installedApps) {
                val pkg = app.packageName
                val lowerPkg = pkg.lowercase()
                val lowerLastPart = pkg.substringAfterLast('.').lowercase()
                if (
                    lowerPkg.contains(normalized) ||
                    (lowerLastPart.length >= 4 && normalized.contains(lowerLastPart))
                ) {
                    return app
                }
            }
        }

        // null tells collectAppInfo to leave this key out of the result.
        return null
    }

    // 任务管家里常见的“目录名 / 拼音”跳转到真实包名（仅在已安装时生效）。
    private fun resolveAliasPackage(key: String): String? = when (key) {
        "wechat", "weixin", "micromsg", "tencent" -> "com.tencent.mm"
        "qq", "mobileqq", "qqfile_recv" -> "com.tencent.mobileqq"
        "douyin", "aweme" -> "com.ss.android.ugc.aweme"
        "xiaohongshu", "xhs", "redbook" -> "com.xingin.xhs"
        "taobao" -> "com.taobao.taobao"
        "tmall" -> "com.tmall.wireless"
        "jd" -> "com.jingdong.app.mall"
        "pinduoduo" -> "com.xunmeng.pinduoduo"
        "meituan" -> "com.sankuai.meituan"
        "eleme" -> "me.ele"
        "biliplayer", "bilibili" -> "tv.danmaku.bili"
        "kuaishou" -> "com.smile.gifmaker"
        "zhihu" -> "com.zhihu.android"
        "weibo", "sina" -> "com.sina.weibo"
        "amap", "autonavi" -> "com.autonavi.minimap"
        "didi" -> "com.sdu.didi.psnger"
        "tiktok" -> "com.zhiliaoapp.musically"
        "lark" -> "com.larksuite.suite"
        else -> null
    }

    // 系统目录名（android / system / cache 等）永远不是应用，跳过匹配
    private val ignoredFolderNames = setOf(
        "android", "system", "data", "media", "cache",
        "log", "logs", "tmp", "temp", "files", "file",
        "thumbnails", "thumbnail",
    )

    // ---- 获取应用图标（PNG 字节，96px）----

    private fun getAppIconBytes(app: ApplicationInfo): ByteArray? =
        try {
            // Any failure while loading, drawing or compressing the icon yields null, which every
            // caller treats as no icon.
            val drawable = activity.packageManager.getApplicationIcon(app)
            val bitmap = drawableToBitmap(drawable)
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect and transparency is
            // kept.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.toByteArray()
        } catch (_: Exception) {
            null
        }

    /**
     * Called only through runOnUiThread in resolveApps.
     */
    private fun replyResolvedApps(result: MethodChannel.Result, appMap: Map<String, Any>) {
        result.success(appMap)
    }

    /**
     * Both paths yield a THUMBNAIL_SIZE square. A BitmapDrawable's bitmap is scaled to 96×96
     * without keeping its aspect ratio. Any other drawable, such as a vector or adaptive icon, is
     * drawn with bounds covering a fresh ARGB_8888 bitmap of that size.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return Bitmap.createScaledBitmap(drawable.bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true)
        }
        val bitmap = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    // ---- 应用存储占用（仅读取，需 Android 8.0+；异常由调用方以 STORAGE 错误返回）----

    // 返回 应用本体 app / 用户数据 data / 缓存 cache（均为字节）。
    @Suppress("DEPRECATION")
    private fun getAppStorage(pkg: String): Map<String, Any> {
        // Below API 26 the method throws instead of returning zeros, and register reports this
        // message as a STORAGE error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw IllegalStateException("读取应用存储占用需要 Android 8.0 以上")
        }
        val ssm = activity.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
        // Stats cover the default storage volume and the calling user. An unknown package makes
        // the query throw, which also becomes a STORAGE error.
        val stats = ssm.queryStatsForPackage(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle())
        return mapOf(
            "appBytes" to stats.appBytes,
            "dataBytes" to stats.dataBytes,
            "cacheBytes" to stats.cacheBytes,
        )
    }

    // ---- 查询 / 删除 媒体文件（MediaStore 查询 + 回收站请求）----

    // 媒体列表只返回路径+体积+时长+时间
    private fun queryVideos(): List<Map<String, Any?>> {
        // Reads every row of the external video collection with no selection or sort order. A
        // missing column defaults to 0 instead of failing. MediaStore reports DATE_ADDED and
        // DATE_MODIFIED in seconds and DURATION in milliseconds.
        val videos = ArrayList<Map<String, Any?>>()
        val projection = arrayOf(
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
        )
        // The catch returns whatever rows were added before the failure, so Dart may get a partial
        // list without any error.
        try {
            @Suppress("DEPRECATION")
            activity.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null
            )?.use { cursor ->
                val pathCol = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                val sizeCol = cursor.getColumnIndex(MediaStore.Video.Media.SIZE)
                val durCol = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
                val addedCol = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)
                val modCol = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)
                while (cursor.moveToNext()) {
                    val path = if (pathCol >= 0) cursor.getString(pathCol) else null
                    // Rows without a path are dropped, because the path is what getVideoThumbnail,
                    // scanMediaFile and trashMediaFiles accept.
                    if (path.isNullOrEmpty()) continue
                    videos.add(
                        mapOf(
                            "path" to path,
                            "size" to if (sizeCol >= 0) cursor.getLong(sizeCol) else 0L,
                            "duration" to if (durCol >= 0) cursor.getLong(durCol) else 0L,
                            "dateAdded" to if (addedCol >= 0) cursor.getLong(addedCol) else 0L,
                            "dateModified" to if (modCol >= 0) cursor.getLong(modCol) else 0L,
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // MediaStore 查询失败时返回已读取的部分
        }
        return videos
    }

    // ---- 取视频第一帧做缩略图（MediaMetadataRetriever，最长边不超过 240px）----

    private fun extractVideoFrame(path: String): ByteArray? {
        // Decodes the sync frame nearest the start of the video, scales it so its longer side is
        // at most 240 px, and returns JPEG bytes at quality 80, or null on any failure. For
        // example, 1920×1080 gives a scale of 8.0 and a 240×135 frame. A 4000×10 frame gives a
        // scale of about 16.67 and a height of 0, which coerceAtLeast raises to 1.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            // A missing frame returns null at once, and the finally block still releases the
            // retriever.
            var bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null
            val maxSize = 240
            // Frames within 240 px on both sides keep their own size and are never upscaled.
            if (bitmap.width > maxSize || bitmap.height > maxSize) {
                val scale = maxOf(bitmap.width, bitmap.height).toFloat() / maxSize
                bitmap = Bitmap.createScaledBitmap(
                    bitmap, (bitmap.width / scale).toInt().coerceAtLeast(1),
                    (bitmap.height / scale).toInt().coerceAtLeast(1), true
                )
            }
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            stream.toByteArray()
        } catch (_: Exception) {
            null
        } finally {
            // release is wrapped so that a failure there cannot replace the return value already
            // computed.
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
    }

    // 在后台线程执行，结果切回主线程回复 Dart
    private fun loadVideos(result: MethodChannel.Result) {
        // Each load helper has the same shape: compute on the worker thread started in register,
        // then reply on the main thread.
        val videos = queryVideos()
        activity.runOnUiThread { replyVideos(result, videos) }
    }

    private fun loadVideoThumbnail(path: String, result: MethodChannel.Result) {
        // A null from extractVideoFrame reaches Dart as null.
        val bytes = extractVideoFrame(path)
        activity.runOnUiThread { replyBytes(result, bytes) }
    }

    private fun loadMediaSize(result: MethodChannel.Result) {
        val sizes = getMediaSize()
        activity.runOnUiThread { replyMediaSize(result, sizes) }
    }

    private fun loadInstalledApksSize(result: MethodChannel.Result) {
        val size = getInstalledApksSize()
        activity.runOnUiThread { replyLong(result, size) }
    }

    // 物理删除后通知 MediaScanner 重新扫描文件，使系统媒体库（相册/文件管理器）
    // 感知到文件消失。
    private fun scanMediaFile(path: String) {
        try {
            // Passing null MIME types lets the scanner work out the type from the file. With no
            // callback registered, nothing waits for the scan.
            MediaScannerConnection.scanFile(activity, arrayOf(path), null, null)
        } catch (_: Exception) {
            // best-effort，扫描失败不影响删除结果
        }
    }

    private fun replyVideos(result: MethodChannel.Result, videos: List<Map<String, Any?>>) {
        result.success(videos)
    }

    private fun replyLong(result: MethodChannel.Result, value: Long) {
        result.success(value)
    }

    // ---- 媒体占用大小汇总（用 MediaStore 汇总图片 / 视频体积）----

    private fun getMediaSize(): Map<String, Long> {
        // Sums the SIZE column separately for the external image and video collections. Each query
        // has its own try block, so a failure in one leaves the other total intact, and a failure
        // partway through keeps the bytes already added. For example, images of 2,000,000 and
        // 3,500,000 bytes give an imageBytes of 5,500,000.
        val resolver = activity.contentResolver
        val projection = arrayOf(MediaStore.MediaColumns.SIZE)
        var videoBytes = 0L
        var imageBytes = 0L
        try {
            resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null
            )?.use { cursor ->
                val idx = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                if (idx >= 0) {
                    while (cursor.moveToNext()) imageBytes += cursor.getLong(idx)
                }
            }
        } catch (_: Exception) {
        }
        try {
            resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null
            )?.use { cursor ->
                val idx = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                if (idx >= 0) {
                    while (cursor.moveToNext()) videoBytes += cursor.getLong(idx)
                }
            }
        } catch (_: Exception) {
        }
        return mapOf("imageBytes" to imageBytes, "videoBytes" to videoBytes)
    }

    private fun replyMediaSize(result: MethodChannel.Result, sizes: Map<String, Long>) {
        result.success(sizes)
    }

    // ---- 任务管家：运行中应用 / 结束后台 ----

    // 内存统计返回总内存/可用内存（两者之差≈被占用）及低内存标记
    private fun getMemoryInfo(): Map<String, Any> {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // lowMemory is the system's own flag, set when available memory falls to its threshold.
        return mapOf(
            "totalBytes" to memInfo.totalMem,
            "availBytes" to memInfo.availMem,
            "lowMemory" to memInfo.lowMemory,
        )
    }

    // 外部存储可用字节；读取失败返回 -1
    private fun getFreeBytes(): Long {
        return try {
            val stat = StatFs(Environment.getExternalStorageDirectory().path)
            // Free space is the number of free blocks times the block size. For example, 1,000,000
            // blocks of 4,096 bytes give 4,096,000,000. The -1 on failure lets Dart tell a failed
            // read from a full disk at 0.
            stat.availableBlocksLong * stat.blockSizeLong
        } catch (_: Exception) {
            -1L
        }
    }

    // 打开系统应用详情页
    private fun openAppDetails(pkg: String) {
        // The package: URI names the app whose details page opens, and NEW_TASK starts it in its
        // own task.
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:$pkg"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    // 打开系统「使用情况访问权限」设置，由用户手动授权
    private fun openUsageAccessSettings() {
        activity.startActivity(
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    // 判断「使用情况访问权限」（PACKAGE_USAGE_STATS）是否已由用户授予
    @Suppress("DEPRECATION")
    private fun hasUsageAccess(): Boolean {
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // From Android 10 the unsafe variant is called with the same arguments. Only MODE_ALLOWED
        // counts as granted, so MODE_DEFAULT or MODE_IGNORED both return false.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName
            )
        } else {
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName
            )
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    // 已安装用户应用的 APK 体积（base + split APK），仅作容量参考。
    private fun getInstalledApksSize(): Long {
        // Adds the file length of each user app's base APK and of every split. For example, a 40
        // MB base with two 5 MB splits adds 50 MB. A failed package query returns 0, and a failure
        // for one app drops only that app.
        val pm = activity.packageManager
        var total = 0L
        val apps = try {
            pm.getInstalledApplications(0)
        } catch (_: Exception) {
            return 0
        }
        for (app in apps) {
            if (!isUserApp(app)) continue
            try {
                // File.length returns 0 for a missing file, so such entries add nothing.
                app.sourceDir?.let { total += File(it).length() }
                val splits = app.splitSourceDirs
                if (splits != null) {
                    for (split in splits) total += File(split).length()
                }
            } catch (_: Exception) {
            }
        }
        return total
    }

    private fun killApp(pkg: String) {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // killBackgroundProcesses acts only on the package's background processes, not on any in
        // the foreground.
        am.killBackgroundProcesses(pkg)
    }

    // 近期运行的应用：查询近 6 小时的前台事件，取每个包最后一次进入前台的时间，
    // 只保留最近 30 分钟内用过的第三方应用（排除系统应用与自身），供结束后台清理内存。
    private fun getRunningApps(): List<Map<String, Any>> {
        // Runs synchronously on the calling thread. It scans events from the last 21,600,000 ms
        // and keeps a package only if its latest ACTIVITY_RESUMED falls within the last 1,800,000
        // ms. For example, an app resumed 2 h ago and again 10 min ago is kept, while one last
        // resumed 45 min ago is dropped. hasUsageAccess reports whether the usage-stats op this
        // query depends on is allowed.
        val usm = activity.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val end = System.currentTimeMillis()
        val since = end - 6 * 60 * 60 * 1000L
        val events = usm.queryEvents(since, end)

        val lastResume = HashMap<String, Long>()
        // One Event object is reused, and getNextEvent refills it on each call.
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                // Only the largest timestamp per package is kept, so the result does not depend on
                // event order.
                val prev = lastResume[event.packageName] ?: 0L
                if (event.timeStamp > prev) lastResume[event.packageName] = event.timeStamp
            }
        }

        val recentThreshold = end - 30 * 60 * 1000L
        val pm = activity.packageManager
        val result = ArrayList<Map<String, Any>>()
        // The list follows HashMap iteration order, so it has no defined order.
        for ((pkg, ts) in lastResume) {
            if (ts < recentThreshold) continue
            if (pkg == activity.packageName) continue
            // A package that can no longer be resolved, or whose label or lookup throws, is
            // silently left out.
            try {
                val info = pm.getApplicationInfo(pkg, 0)
                // The same system-app mask as isUserApp, applied to the freshly fetched
                // ApplicationInfo.
                if (info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) continue
                val map = HashMap<String, Any>()
                map["package"] = pkg
                map["name"] = pm.getApplicationLabel(info).toString()
                getAppIconBytes(info)?.let { map["icon"] = it }
                result.add(map)
            } catch (_: Exception) {
            }
        }
        return result
    }

    // ---- 媒体文件移入回收站（Android 11+ 走系统确认弹窗，更低版本直接删除）----

    // 宿主 Activity 收到回调后转交此处：请求码匹配时回复 Dart，
    // 用户同意（RESULT_OK）回复请求的文件数，否则回复 0。
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        // The pending Result is cleared before the reply so it is answered at most once. The count
        // is the number of URIs found in MediaStore, not the number of paths sent: five paths with
        // three indexed reply 3 on RESULT_OK and 0 on cancel. Other request codes return false so
        // the host can handle them.
        if (requestCode == TRASH_REQUEST_CODE) {
            val pending = pendingTrashResult
            pendingTrashResult = null
            pending?.success(if (resultCode == Activity.RESULT_OK) pendingTrashCount else 0)
            return true
        }
        return false
    }

    /**
     * Holds the Result between startIntentSenderForResult and onActivityResult, and is null when
     * no trash request is waiting.
     */
    private var pendingTrashResult: MethodChannel.Result? = null
    /**
     * The URI count to report if the user confirms.
     */
    private var pendingTrashCount: Int = 0

    private fun trashMediaFiles(paths: List<String>, result: MethodChannel.Result) {
        // An empty list is answered with 0 without touching MediaStore.
        if (paths.isEmpty()) { result.success(0); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Paths that MediaStore has not indexed are dropped here, so they are neither trashed
            // nor counted.
            val uris = paths.mapNotNull { path -> findMediaUri(path) }
            if (uris.isEmpty()) { result.success(0); return }
            try {
                // The value true asks MediaStore to move the items into trash rather than restore
                // them, and the system shows its own confirmation dialog.
                val pi = MediaStore.createTrashRequest(activity.contentResolver, uris, true)
                // The Result and count are stored before the intent is launched, so both are set
                // before any result can arrive.
                pendingTrashResult = result
                pendingTrashCount = uris.size
                activity.startIntentSenderForResult(pi.intentSender, TRASH_REQUEST_CODE, null, 0, 0, 0)
            } catch (_: Exception) {
                // If building or launching the request throws, the stored Result is cleared and
                // answered with 0 here, so onActivityResult cannot answer it again.
                pendingTrashResult = null
                result.success(0)
            }
        } else {
            // Below Android 11, files are deleted directly. Only files whose delete returned true
            // are counted, and each of them is rescanned so the media index drops it.
            var deleted = 0
            for (path in paths) {
                try {
                    if (File(path).delete()) { deleted++; scanMediaFile(path) }
                } catch (_: Exception) {
                }
            }
            result.success(deleted)
        }
    }

    // 从媒体库按文件路径反查对应的 content URI，createTrashRequest 需要 URI 而非裸路径。
    private fun findMediaUri(path: String): Uri? {
        // Looks up the _ID of the row in the external Files collection whose DATA column equals
        // the path, and appends it to that collection URI. If several rows match, the first is
        // used; no row or a failed query gives null.
        val collection = MediaStore.Files.getContentUri("external")
        return try {
            activity.contentResolver.query(
                collection,
                arrayOf(MediaStore.Files.FileColumns._ID),
                "${MediaStore.Files.FileColumns.DATA}=?",
                arrayOf(path),
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val id = cursor.getLong(0)
                    ContentUris.withAppendedId(collection, id)
                } else null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun replyBytes(result: MethodChannel.Result, bytes: ByteArray?) {
        // A null is forwarded unchanged and reaches Dart as null.
        result.success(bytes)
    }
}
