package co.cytero.core.util

import android.util.Log

/** Debug logger: the plain forms use one tag, the `*t` forms take a tag and a format with arguments. */
object DPLog {
    private const val TAG = "DPLog"

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun dt(tag: String, format: String, vararg args: Any?) {
        Log.d(tag, format.format(*args))
    }

    @JvmStatic
    fun it(tag: String, format: String, vararg args: Any?) {
        Log.i(tag, format.format(*args))
    }

    @JvmStatic
    fun et(tag: String, format: String, vararg args: Any?) {
        Log.e(tag, format.format(*args))
    }

    @JvmStatic
    fun e(t: Throwable) {
        Log.e(TAG, t.message, t)
    }

    @JvmStatic
    fun e(t: Throwable, message: String) {
        Log.e(TAG, message, t)
    }

    /** Logs the method that called it. */
    @JvmStatic
    fun checkpoint() = checkpoint(TAG)

    @JvmStatic
    fun checkpoint(tag: String) {
        val caller = Throwable().stackTrace.first { it.className != DPLog::class.java.name }
        Log.d(tag, "checkpoint: ${caller.className}.${caller.methodName}:${caller.lineNumber}")
    }
}
