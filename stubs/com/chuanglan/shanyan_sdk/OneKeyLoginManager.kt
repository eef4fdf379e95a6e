// Stand-in for the one-key login SDK (a sign-in service whose carrier servers can't be had here).
// It answers from its own state: initialised with an appId or not. Its codes and messages are its
// own: 1022 a good init or pre-login, 1000 a login with a token, 1023 and up a failure.
package com.chuanglan.shanyan_sdk

import android.content.Context
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener
import com.chuanglan.shanyan_sdk.listener.InitListener
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener
import org.json.JSONObject

class OneKeyLoginManager private constructor() {
    private var appId: String? = null
    private var logins = 0

    fun init(context: Context, appId: String, listener: InitListener) {
        this.appId = appId.ifEmpty { null }
        if (this.appId == null) listener.getInitStatus(1023, "appId is empty")
        else listener.getInitStatus(1022, "init succeeded for $appId")
    }

    fun getPhoneInfo(listener: GetPhoneInfoListener) {
        val id = appId
        if (id == null) listener.getPhoneInfoStatus(1023, "SDK not initialised")
        else listener.getPhoneInfoStatus(1022, "pre-login ready for $id")
    }

    fun loginAuth(listener: OneKeyLoginListener) {
        val id = appId
        if (id == null) listener.getOneKeyLoginStatus(1024, "SDK not initialised")
        else listener.getOneKeyLoginStatus(1000, JSONObject().put("token", "$id-${++logins}").toString())
    }

    companion object {
        private val instance = OneKeyLoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
