/*
 * Hands each event straight back through the callback's success path unchanged, so the SDK carries
 * on as if it had processed the event itself.
 */
package app.flutter.event

import android.content.Context
import com.qiyukf.unicorn.api.event.EventCallback
import com.qiyukf.unicorn.api.event.UnicornEventBase

/**
 * 七鱼 SDK 申请运行时权限前的事件（类型 5）：不拦截，让申请照常继续。
 */
class UnicornEventHandler(private val context: Context) : UnicornEventBase<Any> {
    override fun onEvent(event: Any, context: Context, callback: EventCallback<Any>) {
        callback.onProcessEventSuccess(event)
    }
}
