/*
 * Wires the native end of every Flutter channel into one engine: configure builds one handler per
 * channel, each bound to the host activity, and attaches it to the engine's binary messenger. Each
 * call replaces the stored boost handler, so activity results reach only the handler of the engine
 * configured last.
 */
package app.flutter.bridge

import android.app.Activity
import app.boost.BoostChannelHandler
import com.elvivan.flutter_bridge.RingNativeChannelHandler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * 为 Flutter 引擎注册全部原生通道，每个处理器都以宿主 Activity 创建。
 */
object FlutterEngineConfigurator {

    /** The boost handler of the last configured engine; its host activity hands it activity results. */
    var boostChannelHandler: BoostChannelHandler? = null
        private set

    @JvmStatic
    fun configure(engine: FlutterEngine, activity: Activity) {
        val messenger = engine.dartExecutor.binaryMessenger
        // Unlike the other handlers, the boost handler registers its own channel on the engine; it
        // is kept so MainActivity can route activity results to it.
        boostChannelHandler = BoostChannelHandler(activity).apply { register(engine) }

        val oneKeyChannel = MethodChannel(messenger, OneKeyLoginHandler.CHANNEL)
        // The login handler is given its channel so it can also push calls to Dart, such as
        // pre-login results, and not only answer them.
        oneKeyChannel.setMethodCallHandler(OneKeyLoginHandler(activity).apply { channel = oneKeyChannel })
        MethodChannel(messenger, RecordInfoHandler.CHANNEL).setMethodCallHandler(RecordInfoHandler(activity))
        MethodChannel(messenger, ServiceImHandler.CHANNEL).setMethodCallHandler(ServiceImHandler(activity))
        MethodChannel(messenger, ShortcutChannelHandler.CHANNEL).setMethodCallHandler(ShortcutChannelHandler(activity))
        MethodChannel(messenger, RingNativeChannelHandler.CHANNEL_NAME)
            .setMethodCallHandler(RingNativeChannelHandler(activity))
    }
}
