/*
 * Lets Flutter manage the app's dynamic launcher shortcuts: create one, replace the set with a
 * batch, or remove them all. Each entry point first checks for API level 25, where ShortcutManager
 * exists, and answers false below it. Both create paths turn argument maps into ShortcutInfo
 * through buildShortcutInfo, whose intent opens a deep link carrying the route. Errors are never
 * reported as channel errors: any exception also becomes false, so Flutter learns only success or
 * failure.
 */
package app.flutter.bridge

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter 快捷方式通道处理器
 * 通道名称: lib_common/shortcut
 */
class ShortcutChannelHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "lib_common/shortcut"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "createShortcut" -> createShortcut(call, result)
            "removeAllShortcuts" -> removeAllShortcuts(result)
            "batchCreateShortcuts" -> batchCreateShortcuts(call, result)
            else -> result.notImplemented()
        }
    }

    private fun createShortcut(call: MethodCall, result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            result.success(false)
            return
        }
        try {
            // Copies the flat call arguments into the same map shape a batch entry uses, so both
            // paths share buildShortcutInfo.
            val args = HashMap<String, Any?>()
            args["id"] = call.argument<Any>("id")
            args["label"] = call.argument<Any>("label")
            args["iconPath"] = call.argument<Any>("iconPath")
            args["routePath"] = call.argument<Any>("routePath")
            args["routeParamId"] = call.argument<Any>("routeParamId")

            val shortcutInfo = buildShortcutInfo(args)
            if (shortcutInfo == null) {
                result.success(false)
                return
            }

            val shortcutManager = ContextCompat.getSystemService(context, ShortcutManager::class.java)
            // setDynamicShortcuts replaces the whole dynamic set, so a single create leaves just
            // this one shortcut.
            shortcutManager?.setDynamicShortcuts(listOf(shortcutInfo))

            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun removeAllShortcuts(result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            result.success(false)
            return
        }
        try {
            val shortcutManager = ContextCompat.getSystemService(context, ShortcutManager::class.java)
            shortcutManager?.removeAllDynamicShortcuts()
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun batchCreateShortcuts(call: MethodCall, result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            result.success(false)
            return
        }

        try {
            val shortcutsArgs = call.argument<List<Map<String, Any?>>>("shortcuts")

            if (shortcutsArgs.isNullOrEmpty()) {
                result.success(false)
                return
            }

            // 将 Map 列表转换为 ShortcutInfo 列表
            val shortcutInfoList = mutableListOf<ShortcutInfo>()
            // Entries that fail to build, such as ones without a String id, are dropped silently;
            // the batch still succeeds if at least one entry remains.
            for (shortcutArgs in shortcutsArgs) {
                val info = buildShortcutInfo(shortcutArgs)
                if (info != null) {
                    shortcutInfoList.add(info)
                }
            }

            if (shortcutInfoList.isEmpty()) {
                result.success(false)
                return
            }

            // 清除旧的快捷方式列表，然后重新写入并设置为这一组新的动态快捷方式
            val shortcutManager = ContextCompat.getSystemService(context, ShortcutManager::class.java)
            shortcutManager?.removeAllDynamicShortcuts()
            
            // 写入新快捷方式
            shortcutManager?.setDynamicShortcuts(shortcutInfoList)

            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun buildShortcutInfo(args: Map<String, Any?>): ShortcutInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return null
        }

        // id is the only required field; a missing or non-String id makes the whole entry invalid.
        val id = args["id"] as? String ?: return null
        // A blank, missing or non-String label always falls back to the same fixed default label.
        val label = (args["label"] as? String)?.ifEmpty { "大量优惠活动" } ?: "大量优惠活动"
        val iconPath = args["iconPath"] as? String
        val routePath = args["routePath"] as? String ?: ""
        val routeParamId = args["routeParamId"] as? String ?: ""

        val builder = ShortcutInfo.Builder(context, id)
            .setShortLabel(label)

        // 使用压缩选项对 iconPath 进行解码以降低内存占用
        if (!iconPath.isNullOrEmpty()) {
            val options = BitmapFactory.Options().apply {
                // Decodes at half width and height, so a 192x192 icon file becomes a 96x96 bitmap;
                // an unreadable file leaves the shortcut without an icon.
                inSampleSize = 2
            }
            BitmapFactory.decodeFile(iconPath, options)?.let { bitmap ->
                builder.setIcon(Icon.createWithBitmap(bitmap))
            }
        }

        // Builds a deep link on the custom scheme with the package name as host, always adding
        // isUninstall=1 and routePath, which is empty when absent.
        val uriBuilder = Uri.Builder()
            .scheme("elvivan")
            .authority(context.packageName)
            .path("/push")
            .appendQueryParameter("routePath", routePath)
            .appendQueryParameter("isUninstall", "1")

        if (routeParamId.isNotEmpty()) {
            // Splits key=value pairs on '&': for id=5&tab=2 it appends id=5 and tab=2. Pairs
            // without '=' or with an empty key are skipped, and values keep any further '='.
            routeParamId.split("&").forEach { param ->
                val idx = param.indexOf('=')
                if (idx > 0) {
                    val key = param.substring(0, idx)
                    val value = param.substring(idx + 1)
                    uriBuilder.appendQueryParameter(key, value)
                }
            }
        }

        val intent = Intent(Intent.ACTION_VIEW, uriBuilder.build())
        builder.setIntent(intent)

        return builder.build()
    }
}
