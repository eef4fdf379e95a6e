/*
 * Answers getRecordInfo calls from Flutter with two string resources looked up by name, and
 * rejects all other methods as not implemented.
 */
package app.flutter.bridge

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class RecordInfoHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL = "com.elvivan.centerservice/record_info"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getRecordInfo") {
            result.success(
                mapOf(
                    "company" to getStringResource("about_company"),
                    "recordNum" to getStringResource("record_num")
                )
            )
        } else {
            result.notImplemented()
        }
    }

    private fun getStringResource(name: String): String {
        // Because the lookup is by name at runtime, a missing resource yields id 0, which is
        // turned into an empty string instead of an exception.
        val resId = context.resources.getIdentifier(name, "string", context.packageName)
        return if (resId != 0) context.getString(resId) else ""
    }
}
