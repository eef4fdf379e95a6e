/*
 * Connects a Flutter method channel to the Unicorn customer-service SDK in two steps: initUnicorn
 * configures it with an app key, and startServiceIm sets the user and opens the chat screen.
 * Configuration wires notifications to open CSServiceIMActivity, routes one event type to
 * UnicornEventHandler and supplies NoOpImageLoader, so the SDK gets no images from this loader.
 * startServiceIm answers Flutter only after the user-info request succeeds or fails, and on
 * failure it logs the user out before replying.
 */
package app.flutter.bridge

import android.app.Application
import android.content.Context
import android.content.Intent
import app.flutter.event.UnicornEventHandler
import com.elvivan.flutter_bridge.activity.CSServiceIMActivity
import com.qiyukf.nimlib.sdk.RequestCallback
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig
import com.qiyukf.nimlib.sdk.msg.constant.NotificationExtraTypeEnum
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFOptions
import com.qiyukf.unicorn.api.YSFUserInfo
import com.qiyukf.unicorn.api.event.EventProcessFactory
import com.qiyukf.unicorn.api.event.SDKEvents
import com.qiyukf.unicorn.api.event.UnicornEventBase
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter 与七鱼 SDK 的通道桥接
 */
class ServiceImHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        const val TAG = "ServiceImHandler"
        const val CHANNEL = "com.elvivan.flutter/service_im"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initUnicorn" -> initUnicorn(call, result)
            "startServiceIm" -> startServiceIm(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * 初始化七鱼 SDK
     */
    private fun initUnicorn(call: MethodCall, result: MethodChannel.Result) {
        val appKey = call.argument<String>("appKey") ?: ""
        // A missing appKey argument is treated the same as an empty one and rejected before the
        // SDK is touched.
        if (appKey.isEmpty()) {
            result.error("INVALID_APPKEY", "unicornAppKey 为空", null)
            return
        }

        try {
            val application = context.applicationContext as Application

            // Starts as a system icon and is replaced by the app's own icon; if the package lookup
            // throws, the system icon stays.
            var iconResId = android.R.drawable.ic_dialog_info
            try {
                val applicationInfo = application.packageManager.getApplicationInfo(
                    application.packageName, 0
                )
                iconResId = applicationInfo.icon
            } catch (e: Exception) {}

            val options = YSFOptions().apply {
                statusBarNotificationConfig = StatusBarNotificationConfig().apply {
                    notificationSmallIconId = iconResId
                    notificationEntrance = CSServiceIMActivity::class.java
                    notificationExtraType = NotificationExtraTypeEnum.MESSAGE
                }
                sdkEvents = SDKEvents().apply {
                    eventProcessFactory = object : EventProcessFactory {
                        override fun eventOf(eventType: Int): UnicornEventBase<*>? {
                            // Only event type 5 gets a handler; for every other type the factory
                            // returns null.
                            return if (eventType == 5) {
                                UnicornEventHandler(context)
                            } else {
                                null
                            }
                        }
                    }
                }
            }

            val imageLoader = NoOpImageLoader()
            // Whatever Unicorn.config returns is sent back to Flutter unchanged.
            val initResult = Unicorn.config(application, appKey, options, imageLoader)
            result.success(initResult)
        } catch (e: Exception) {
            result.error("INIT_ERROR", "七鱼 SDK 初始化失败", e.message)
        }
    }


    private fun startServiceIm(call: MethodCall, result: MethodChannel.Result) {
        // Defaults to CSServiceIMActivity.DEFAULT_GROUP_ID as a string when Flutter omits
        // serviceGroup; a missing userId or userData becomes an empty string.
        val serviceGroup = call.argument<String>("serviceGroup") ?: CSServiceIMActivity.DEFAULT_GROUP_ID.toString()
        val userId = call.argument<String>("userId") ?: ""
        val userData = call.argument<String>("userData") ?: ""

        try {
            // Runs before setUserInfo on every start; any exception thrown here or while
            // registering the callback is reported as INIT_ERROR.
            Unicorn.initSdk()

            // 设置用户信息
            val userInfo = YSFUserInfo().apply {
                this.userId = userId
                this.data = userData
            }

            Unicorn.setUserInfo(userInfo, object : RequestCallback<Void> {
                override fun onSuccess(param: Void?) {
                    // The group travels to the activity as a String extra; SINGLE_TOP reuses the
                    // chat screen if it is already on top instead of stacking another.
                    val intent = Intent(context, CSServiceIMActivity::class.java)
                    intent.putExtra("serviceGroup", serviceGroup)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    context.startActivity(intent)

                    // 通知 Flutter 操作完成
                    result.success(null)
                }

                override fun onFailed(code: Int) {
                    // Both failure paths log the user out before replying, passing the SDK's code
                    // or exception message as the error details.
                    Unicorn.logout()
                    result.error("UNICORN_FAILED", "系统繁忙，请稍后再试", code.toString())
                }

                override fun onException(exception: Throwable?) {
                    Unicorn.logout()
                    result.error("UNICORN_ERROR", "系统繁忙，请稍后再试", exception?.message)
                }
            })
        } catch (e: Exception) {
            result.error("INIT_ERROR", "七鱼 SDK 初始化失败", e.message)
        }
    }
}
