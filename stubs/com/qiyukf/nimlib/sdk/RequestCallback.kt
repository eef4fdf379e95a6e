// Stand-in for the customer-service SDK's callback and notification types (see Unicorn).
package com.qiyukf.nimlib.sdk

import com.qiyukf.nimlib.sdk.msg.constant.NotificationExtraTypeEnum

interface RequestCallback<T> {
    fun onSuccess(param: T?)
    fun onFailed(code: Int)
    fun onException(exception: Throwable?)
}

class StatusBarNotificationConfig {
    var notificationSmallIconId = 0
    var notificationEntrance: Class<*>? = null
    var notificationExtraType: NotificationExtraTypeEnum? = null
}
