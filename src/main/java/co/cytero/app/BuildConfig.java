package co.cytero.app;

import co.cytero.ApplicationConfig;
import co.cytero.ApplicationSettings;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.exampletv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "8.3.2";
    public static final int VERSION_CODE = 20000154;
    public static final String FLAVOR = "google";
    public static final ApplicationConfig CONFIG = new ApplicationConfig(
            APPLICATION_ID,
            VERSION_NAME,
            VERSION_CODE,
            "exampletv",
            "https://api.platform.example/",
            "https://search.videos.example",
            "https://watch.exampletv.example",
            "https://play.google.com/store/apps/details?id=com.exampletv",
            "CAST_APP_ID",
            false,
            "",
            "",
            "",
            new ApplicationSettings(
                    false,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    false,
                    true,
                    false,
                    false,
                    3600,
                    ApplicationSettings.Appearance.Cytero,
                    false,
                    true
            )
    );

}
