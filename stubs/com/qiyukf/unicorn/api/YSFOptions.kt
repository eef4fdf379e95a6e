// Stand-in for the customer-service SDK's option and data types (see Unicorn).
package com.qiyukf.unicorn.api

import android.graphics.Bitmap
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig
import com.qiyukf.unicorn.api.event.SDKEvents

class YSFOptions {
    var statusBarNotificationConfig: StatusBarNotificationConfig? = null
    var sdkEvents: SDKEvents? = null
}

class YSFUserInfo {
    var userId: String? = null
    var data: String? = null
}

class ConsultSource(val uri: String?, val title: String?, val custom: String?) {
    var groupTmpId: Long = 0
}

interface ImageLoaderListener

interface UnicornImageLoader {
    fun loadImage(url: String?, width: Int, height: Int, listener: ImageLoaderListener?)
    fun loadImageSync(url: String?, width: Int, height: Int): Bitmap?
}
