// Stand-in for the customer-service SDK (its servers can't be had here). It answers from its own
// state: configured with an app key or not, started or not; its chat screen is a fragment that
// shows the title and the group it would consult.
package com.qiyukf.unicorn.api

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qiyukf.nimlib.sdk.RequestCallback

object Unicorn {
    /** The options of the last config with a key; null while not configured. */
    var options: YSFOptions? = null
        private set
    var userInfo: YSFUserInfo? = null
        private set
    private var started = false

    /** An empty key leaves the SDK unconfigured and answers false. */
    @JvmStatic
    fun config(context: Context, appKey: String, options: YSFOptions?, imageLoader: UnicornImageLoader?): Boolean {
        this.options = if (appKey.isEmpty()) null else options ?: YSFOptions()
        started = false
        return this.options != null
    }

    @JvmStatic
    fun initSdk() {
        started = options != null
    }

    @JvmStatic
    fun setUserInfo(userInfo: YSFUserInfo, callback: RequestCallback<Void>) {
        if (!started) return callback.onFailed(NOT_STARTED)
        this.userInfo = userInfo
        callback.onSuccess(null)
    }

    @JvmStatic
    fun logout() {
        userInfo = null
    }

    @JvmStatic
    fun newServiceFragment(title: String, source: ConsultSource, extra: Any?): Fragment? {
        if (options == null) return null
        return ServiceMessageFragment().apply {
            arguments = Bundle().apply { putString("text", "$title ${source.groupTmpId}") }
        }
    }

    private const val NOT_STARTED = 1
}

class ServiceMessageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(inflater.context).apply { text = requireArguments().getString("text") }
}
