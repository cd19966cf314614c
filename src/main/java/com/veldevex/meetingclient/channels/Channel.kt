package com.veldevex.meetingclient.channels

import com.veldevex.meetingclient.ui.activities.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall

/**
 * Base of the app's method channels: initialize() and destroy() run doInitialize and doDestroy once
 * each, and the read...Argument helpers take typed values out of a call's arguments. A plain reader
 * throws on a missing or mistyped value; an optional one gives null.
 */
abstract class Channel(protected val flutterActivity: FlutterActivity) {

    var verboseLogging: Boolean = false

    private var initialized = false

    fun initialize(flutterEngine: FlutterEngine) {
        if (!initialized) {
            initialized = true
            doInitialize(flutterEngine)
        }
    }

    fun destroy() {
        if (initialized) {
            initialized = false
            doDestroy()
        }
    }

    protected abstract fun doInitialize(flutterEngine: FlutterEngine)

    protected abstract fun doDestroy()

    protected fun readIntArgument(call: MethodCall, key: String): Int =
        readArgument(call, key).let { it as? Int ?: throw mistyped(key, it) }

    // The codec carries a Dart int that fits in 32 bits as an Int.
    protected fun readLongArgument(call: MethodCall, key: String): Long =
        readArgument(call, key).let { toLong(it) ?: throw mistyped(key, it) }

    protected fun readBoolArgument(call: MethodCall, key: String): Boolean =
        readArgument(call, key).let { it as? Boolean ?: throw mistyped(key, it) }

    protected fun readStringArgument(call: MethodCall, key: String): String =
        readArgument(call, key).let { it as? String ?: throw mistyped(key, it) }

    // An Int32List arrives as an IntArray, a List<int> as a List.
    protected fun readIntArrayArgument(call: MethodCall, key: String): IntArray =
        when (val value = readArgument(call, key)) {
            is IntArray -> value
            is List<*> -> IntArray(value.size) { value[it] as? Int ?: throw mistyped(key, value) }
            else -> throw mistyped(key, value)
        }

    protected fun readLongArrayArgument(call: MethodCall, key: String): LongArray =
        when (val value = readArgument(call, key)) {
            is LongArray -> value
            is List<*> -> LongArray(value.size) { toLong(value[it]) ?: throw mistyped(key, value) }
            else -> throw mistyped(key, value)
        }

    protected fun readOptionalIntArgument(call: MethodCall, key: String): Int? =
        call.argument<Any>(key) as? Int

    protected fun readOptionalBoolArgument(call: MethodCall, key: String): Boolean? =
        call.argument<Any>(key) as? Boolean

    protected fun readOptionalStringArgument(call: MethodCall, key: String): String? =
        call.argument<Any>(key) as? String

    private fun readArgument(call: MethodCall, key: String): Any =
        call.argument<Any>(key) ?: throw IllegalArgumentException("Missing argument [$key]")

    private fun mistyped(key: String, value: Any?) =
        IllegalArgumentException("Mistyped argument [$key]: $value")

    private fun toLong(value: Any?): Long? =
        when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }
}
