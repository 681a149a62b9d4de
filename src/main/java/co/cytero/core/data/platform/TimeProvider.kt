package co.cytero.core.data.platform

/** The current time in milliseconds. */
interface TimeProvider {
    val timestamp: Long

    class Impl : TimeProvider {
        override val timestamp: Long get() = System.currentTimeMillis()
    }
}
