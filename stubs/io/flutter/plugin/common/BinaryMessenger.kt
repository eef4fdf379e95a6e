// Stand-in for Flutter's messenger: it holds each channel's handler by name, lets the Dart side
// call a method on a channel, and keeps what the platform sends to Dart with invokeMethod.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Channel name and call, for each invokeMethod from the platform, in order. */
    val sentToDart = ArrayList<Pair<String, MethodCall>>()

    /** The Dart side calls [method] on [channel]; the answer arrives in the returned [DartReply]. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): DartReply {
        val reply = DartReply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}

/** What the Dart side reads of one call: nothing yet, a value, an error or notImplemented. */
class DartReply : MethodChannel.Result {
    var answered = false
        private set
    var value: Any? = null
        private set
    var errorCode: String? = null
        private set
    var notImplemented = false
        private set

    override fun success(result: Any?) {
        check(!answered) { "answered twice" }
        answered = true; value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        check(!answered) { "answered twice" }
        answered = true; this.errorCode = errorCode
    }

    override fun notImplemented() {
        check(!answered) { "answered twice" }
        answered = true; notImplemented = true
    }
}
