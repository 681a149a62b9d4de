package tv.powr.logger

/** The app's structured logger: each entry is a list of key/value pairs written to logcat. */
object Log {
    private const val TAG = "powr"

    fun d(vararg params: Pair<String, Any?>) {
        android.util.Log.d(TAG, format(params))
    }

    fun d(block: () -> Pair<String, Any?>) = d(block())

    fun e(vararg params: Pair<String, Any?>) {
        android.util.Log.e(TAG, format(params))
    }

    fun e(block: () -> Pair<String, Any?>) = e(block())

    private fun format(params: Array<out Pair<String, Any?>>) =
        params.joinToString(", ") { (key, value) -> "$key=$value" }
}
