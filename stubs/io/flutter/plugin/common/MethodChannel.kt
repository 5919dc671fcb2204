// Stand-in for Flutter's method channels (io.flutter.plugin.common; the Flutter engine is not
// served by the registries here). Plain: no Dart and no codec; a call carries its arguments as
// they are.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any? = null) {
    /**
     * Arguments that are not a map give null here, while Flutter's MethodCall throws a
     * ClassCastException for them.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}

/** Keeps each channel's handler; the Dart side's stand-in sends calls to a channel by name. */
open class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends [call] to [channel]; without a handler there the call is notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)
}
