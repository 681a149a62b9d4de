/*
 * Holds the build's static configuration and hands out the application id, version name, API base
 * url, web domain and feature settings. The constructor is called with fourteen arguments but
 * stores only five of them.
 */
package co.cytero;

/**
 * Static application configuration baked into BuildConfig.CONFIG.
 */
public class ApplicationConfig {

    private final String applicationId;
    private final String versionName;
    private final String baseUrl;
    private final String baseDomain;
    private final ApplicationSettings settings;

    /**
     * Arguments are positional. Version code, app name, search and store urls, cast id, debug flag
     * and the three extras are accepted but kept nowhere, so no getter reads them.
     */
    public ApplicationConfig(String applicationId, String versionName, int versionCode, String appName,
                             String baseUrl, String searchUrl, String baseDomain, String storeUrl,
                             String castAppId, boolean debugLogs, String extra1, String extra2,
                             String extra3, ApplicationSettings settings) {
        this.applicationId = applicationId;
        this.versionName = versionName;
        this.baseUrl = baseUrl;
        this.baseDomain = baseDomain;
        this.settings = settings;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getVersionName() {
        return versionName;
    }

    /** The API base url. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The web domain of the app. */
    public String getBaseDomain() {
        return baseDomain;
    }

    public ApplicationSettings getSettings() {
        return settings;
    }
}
