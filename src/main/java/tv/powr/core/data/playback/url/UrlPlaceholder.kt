/*
 * Lists the bracketed tokens that ad URL templates may contain, each with the literal text that
 * gets replaced. Only some have defaults in AdsUrlPlaceholdersProcessor, and the channel, series
 * and video entries rely on caller-supplied values.
 */
package tv.powr.core.data.playback.url

enum class UrlPlaceholder(val value: String) {
    ApplicationId("[APP_ID]"),
    ApplicationVersion("[APP_VER]"),
    CacheBuster("[CB]"),
    ChannelId("[CID]"),
    ChannelIdLowerCased("[CIDLC]"),
    ChannelName("[CNAME]"),
    DeviceId("[DEVICE_ID]"),
    DeviceMake("[DEVICE_MAKE]"),
    DeviceModel("[DEVICE_MODEL]"),
    IpAddress("[IP]"),
    LimitAdTracking("[LAT]"),
    NielsenDeviceGroup("[NIELSEN_DEVICE_GROUP]"),
    PlayerHeight("[HEIGHT]"),
    PlayerWidth("[WIDTH]"),
    SeriesDescription("[SERIES_DES]"),
    SeriesTitle("[SERIES_TITLE]"),
    UserAgent("[UA]"),
    VideoCategory("[CAT]"),
    VideoDescription("[DES]"),
    VideoDuration("[DURATION]"),
    VideoExternalId("[VID]"),
    VideoTitle("[TITLE]"),
    VideoUid("[VUID]"),
    WebAppUrl("[REF]")
}
