/*
 * Offers each activity result to the boost handler first; only when no handler is stored or it
 * does not claim the request does default handling run.
 */
package com.elvivan.flutter_bridge

import android.content.Intent
import app.flutter.bridge.FlutterEngineConfigurator
import com.elvivan.flutter_bridge.activity.ZEGBaseActivity

/**
 * 启动页：承载 Flutter 引擎，并把系统回传的 Activity 结果转交给超级加速通道。
 */
class MainActivity : ZEGBaseActivity() {
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (FlutterEngineConfigurator.boostChannelHandler?.onActivityResult(requestCode, resultCode) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
