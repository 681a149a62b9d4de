package co.cytero.videoapp.data;

import android.content.SharedPreferences;

import java.util.UUID;

import co.cytero.common.utils.Prefs;
import co.cytero.core.api.model.ClientInfo;

/**
 * Process-wide user and device session. The device id, the signed-in user and the one-off flags
 * are kept in the default preferences.
 */
public class Session {

    private static final String KEY_DEVICE_ID = "session_device_id";
    private static final String KEY_USER_EMAIL = "session_user_email";
    private static final String KEY_TUTORIAL_SHOWN = "session_tutorial_shown";

    private static Session instance;

    private volatile ClientInfo clientInfo;

    public static synchronized Session getInstance() {
        if (instance == null) instance = new Session();
        return instance;
    }

    private SharedPreferences prefs() {
        return Prefs.defaultPrefs();
    }

    /** The device's advertising id; made once and kept. */
    public synchronized String getGaid() {
        String id = prefs().getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /** No ad-tracking limit is set on this device. */
    public boolean isLimitAdTracking() {
        return false;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /** The signed-in user's e-mail, null when anonymous. */
    public String getUserEmail() {
        return prefs().getString(KEY_USER_EMAIL, null);
    }

    public void setUserEmail(String email) {
        prefs().edit().putString(KEY_USER_EMAIL, email).apply();
    }

    public boolean isAnonymous() {
        return getUserEmail() == null;
    }

    /** Who the API requests are made for: the signed-in user, else this device. */
    public String getUserId() {
        String email = getUserEmail();
        return email != null ? email : "device:" + getGaid();
    }

    public boolean wasTutorialNotificationShown() {
        return prefs().getBoolean(KEY_TUTORIAL_SHOWN, false);
    }

    public void setTutorialNotificationShown(boolean shown) {
        prefs().edit().putBoolean(KEY_TUTORIAL_SHOWN, shown).apply();
    }
}
