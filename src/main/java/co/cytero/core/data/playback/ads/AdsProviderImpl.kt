/*
 * Turns the current consumer site and the playing video into an optional ad payload for the
 * player. provideAds picks an enabled ads config, with the channel's config first and the site's
 * second, then asks a source-specific URL builder for a tag URL and fills entity placeholders into
 * it. The result is either passed through as a URL for VMAP sources or wrapped in generated VMAP
 * XML. An error anywhere in the chain yields None instead of an error.
 */
package co.cytero.core.data.playback.ads

import co.cytero.core.api.model.AdsConfig
import co.cytero.core.data.ConsumerProvider
import co.cytero.core.data.entity.ChannelInfoEntity
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.entity.PlaylistInfoEntity
import co.cytero.extenstions.rx2.Singles
import co.cytero.videoapp.ads.url.AdsUrlBuilderFactory
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.gojuno.koptional.toOptional
import io.reactivex.Single
import tv.powr.core.data.playback.url.UrlPlaceholder
import tv.powr.core.data.playback.url.UrlPlaceholdersProcessor

class AdsProviderImpl(
    private val consumerProvider: ConsumerProvider,
    private val adsUrlBuilderFactory: AdsUrlBuilderFactory,
    private val urlPlaceholdersProcessor: UrlPlaceholdersProcessor,
    private val vmapXmlBuilder: VmapXmlBuilder
) : AdsProvider {

    override fun provideAds(playingEntity: PlayingVideoEntity): Single<Optional<VmapAds>> =
        consumerProvider.consumer
            .map { consumerSite -> resolveAdsConfig(consumerSite.adsConfig, playingEntity).toOptional() }
            .flatMap { adsConfig ->
                when (adsConfig) {
                    is Some -> Singles.zip(
                        buildAdsUrl(adsConfig.value, playingEntity),
                        Single.just(adsConfig)
                    )
                    else -> Single.just(None to None)
                }
            }
            .map { (adsUrl, adsConfig) ->
                when {
                    // Both values must be present, so a source without a URL builder gives no ads
                    // even when a config exists.
                    adsUrl is Some && adsConfig is Some -> {
                        when {
                            // VMAP sources pass their URL straight to the player; other sources
                            // get generated XML with one ad break per offset, all pointing at that
                            // URL.
                            adsConfig.value.source.isVmap -> VmapAds.Url(adsUrl.value)
                            else -> {
                                VmapAds.Xml(vmapXmlBuilder.buildVmapXml(adsConfig.value, playingEntity, adsUrl.value))
                            }
                        }.toOptional()
                    }
                    else -> None
                }
            }
            .onErrorReturnItem(None)

    /**
     * Live events and playlists never get ads. Otherwise an enabled config on a ChannelInfoEntity
     * wins, then an enabled site config, else null. For example, a disabled channel config with an
     * enabled site config gives the site config.
     */
    private fun resolveAdsConfig(siteAdsConfig: AdsConfig?, playingEntity: PlayingVideoEntity): AdsConfig? {
        return when {
            playingEntity is PlayingVideoEntity.LiveEvent -> null
            playingEntity.channel is PlaylistInfoEntity -> null
            else -> (playingEntity.channel as? ChannelInfoEntity)?.adsConfig
                ?.takeIf { it.isEnabled }
                ?: siteAdsConfig?.takeIf { it.isEnabled }
        }
    }

    /**
     * Returns None when the factory has no builder for the source key, and passes the video's own
     * ads config along as a per-video override.
     */
    private fun buildAdsUrl(adsConfig: AdsConfig, entity: PlayingVideoEntity): Single<Optional<String>> {
        val urlBuilder = adsUrlBuilderFactory.create(adsConfig.source.source)
        return if (urlBuilder != null) {
            urlBuilder
                .buildURL(adsConfig, adsConfig.source, entity.video.adsInfo.adsConfig)
                .map { adsUrl -> Some(urlPlaceholdersProcessor.process(adsUrl, entityPlaceholders(entity))) }
        } else Single.just(None)
    }

    /**
     * Missing optional video fields become empty strings, and a missing duration becomes "0".
     */
    private fun entityPlaceholders(entity: PlayingVideoEntity): MutableMap<UrlPlaceholder, String> {
        val map = mutableMapOf<UrlPlaceholder, String>()
        val video = entity.video

        map.putAll(
            listOf(
                UrlPlaceholder.ChannelIdLowerCased to entity.channel.id.value.lowercase(),
                UrlPlaceholder.ChannelName to entity.channel.title,
                UrlPlaceholder.VideoCategory to (video.adsInfo.categoryName ?: ""),
                UrlPlaceholder.VideoDescription to (video.description ?: ""),
                UrlPlaceholder.VideoDuration to (video.adsInfo.duration ?: 0).toString(),
                UrlPlaceholder.VideoExternalId to (video.adsInfo.externalId ?: ""),
                UrlPlaceholder.VideoTitle to video.title,
                UrlPlaceholder.VideoUid to video.id.id
            )
        )

        // Only episodes add series placeholders, and a null series description becomes an empty
        // string.
        if (entity is PlayingVideoEntity.Episode) {
            map.run {
                entity.series.let {
                    UrlPlaceholder.SeriesDescription to (it.description ?: "")
                }
                    .also { put(it.first, it.second) }
                entity.series.let {
                    UrlPlaceholder.SeriesTitle to it.title
                }
                    .also { put(it.first, it.second) }
            }
        }

        return map
    }
}
