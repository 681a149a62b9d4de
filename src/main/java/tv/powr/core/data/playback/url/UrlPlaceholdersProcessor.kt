package tv.powr.core.data.playback.url

/** Fills the [TOKEN] placeholders of a url. */
interface UrlPlaceholdersProcessor {
    fun process(url: String, additionalPlaceholders: Map<UrlPlaceholder, String>): String
}
