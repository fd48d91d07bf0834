package app.prefs;

/**
 * App id, device id and push token plus the token's registered flag. clearDeviceId drops the
 * device id.
 */
public interface UserPrefs {
    void setAppId(String value);

    String getAppId();

    void setDeviceId(String value);

    String getDeviceId();

    void clearDeviceId();

    void setPushToken(String value);

    String getPushToken();

    void setPushTokenRegistered(boolean value);

    boolean isPushTokenRegistered();
}
