package co.cytero.core.data.entity.playback

/** A video quality: automatic, or a fixed resolution (the height in pixels, e.g. 720). */
sealed class Quality {
    abstract val resolution: Int

    /** The player picks the resolution; 0 as it has none of its own. */
    object Auto : Quality() {
        override val resolution = 0
    }

    data class Fixed(override val resolution: Int) : Quality()
}
