/*
 * Bridges a Flutter method channel to the one-key login SDK, handling SDK initialisation,
 * phone-number prefetch and launching the authorisation page. onMethodCall dispatches by method
 * name to initSdk, loginAuth or preLogin. Each of these calls the SDK singleton and answers the
 * Flutter result from the SDK's asynchronous callback. Prefetch results are not tied to any call's
 * result: they are pushed back to Flutter as onPreLoginResult over the channel field, so that
 * field has to be assigned before a prefetch completes. Replies are posted to the UI thread when
 * the context is an Activity.
 */
package app.flutter.bridge

import android.app.Activity
import android.app.Application
import android.content.Context
import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.chuanglan.shanyan_sdk.listener.InitListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Flutter 端闪验 SDK 调用方法的桥接类
 */
class OneKeyLoginHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        const val TAG = "OnekeyChannelHandler"
        const val CHANNEL = "com.elvivan.centerservice/onekey_channel"
    }

    /**
     * Channel used for pushes from native code to Flutter; while it is null, prefetch results are
     * silently dropped.
     */
    var channel: MethodChannel? = null

    /** 拉起授权页回调 */
    private fun onLoginAuthResult(result: MethodChannel.Result, code: Int, msg: String?) {
        // The map always holds the code and the raw message (empty when null). A token is added
        // only for code 1000, parsed from the message as JSON: for example {"token":"abc"} gives
        // token abc, while an unparsable or token-less message gives an empty string.
        val resultMap = mutableMapOf<String, Any>(
            "code" to code,
            "result" to (msg ?: "")
        )

        if (code == 1000) {
            try {
                val json = JSONObject(msg ?: "")
                val token = json.optString("token", "")
                resultMap["token"] = token
            } catch (e: Exception) {
                resultMap["token"] = ""
            }
        }

        // Without an Activity, the reply is sent directly on whichever thread the SDK callback
        // runs.
        val activity = context as? Activity
        if (activity != null) {
            activity.runOnUiThread {
                result.success(resultMap)
            }
        } else {
            result.success(resultMap)
        }
    }

    /** 预取号结果回调 */
    private fun onPhoneInfoResult(code: Int, result: String?) {
        // Forwards only when the context is an Activity, so with any other context the prefetch
        // result never reaches Flutter.
        val activity = context as? Activity
        if (activity != null) {
            activity.runOnUiThread {
                notifyPreLoginResult(code, result)
            }
        }
    }

    /** 通知 Flutter 端预取号结果 */
    private fun notifyPreLoginResult(code: Int, result: String?) {
        channel?.invokeMethod("onPreLoginResult", mapOf(
            "code" to code,
            "result" to result
        ))
    }

    /** 初始化 SDK */
    private fun initSdk(appId: String, result: MethodChannel.Result) {
        try {
            val application = context.applicationContext as Application
            // The init result is delivered asynchronously; the Flutter call completes only when
            // getInitStatus runs, with the code and the message (empty when null).
            OneKeyLoginManager.getInstance().init(application, appId, object : InitListener {
                override fun getInitStatus(code: Int, msg: String?) {
                    // code 为 1022 时发起预取号
                    if (code == 1022) {
                        requestPhoneInfo()
                    }
                    // 切换到主线程回调，避免在后台线程调用
                    val activity = context as? Activity
                    if (activity != null) {
                        activity.runOnUiThread {
                            showInitResult(result, code, msg)
                        }
                    } else {
                        result.success(mapOf(
                            "code" to code,
                            "msg" to (msg ?: "")
                        ))
                    }
                }
                private fun showInitResult(result: MethodChannel.Result, code: Int, msg: String?) {
                    result.success(mapOf(
                        "code" to code,
                        "msg" to (msg ?: "")
                    ))
                }
            })
        } catch (e: Exception) {
            result.error("INIT_ERROR", e.message, null)
        }
    }

    /** 拉起授权页 */
    private fun loginAuth(result: MethodChannel.Result) {
        try {
            val manager = OneKeyLoginManager.getInstance()
            manager.loginAuth { code, msg ->
                onLoginAuthResult(result, code, msg)
            }
        } catch (e: Exception) {
            result.error("LOGIN_AUTH_ERROR", e.message, null)
        }
    }

    /** 预取号 */
    private fun preLogin(result: MethodChannel.Result) {
        try {
            // Replies true once the request is issued, not when it finishes; the outcome arrives
            // later through onPreLoginResult.
            requestPhoneInfo()
            result.success(true)
        } catch (e: Exception) {
            result.error("PRE_LOGIN_ERROR", e.message, null)
        }
    }

    /** 执行预取号请求，后续结果通过回调监听 */
    private fun requestPhoneInfo() {
        val manager = OneKeyLoginManager.getInstance()
        manager.getPhoneInfo { code, result ->
            onPhoneInfoResult(code, result)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initSdk" -> {
                val appId = call.argument<String>("appId") ?: ""
                initSdk(appId, result)
            }
            "loginAuth" -> loginAuth(result)
            "preLogin" -> preLogin(result)
            else -> result.notImplemented()
        }
    }
}
