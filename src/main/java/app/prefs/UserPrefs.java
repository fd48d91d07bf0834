package app.prefs;

/**
 * App id, device id and push token plus the token's registered flag. clearDeviceId drops the
 * device id.
 */
public interface UserPrefs {
    void setAppId(String appId);

    String getAppId();

    void setDeviceId(String deviceId);

    String getDeviceId();

    void clearDeviceId();

    void setPushToken(String token);

    String getPushToken();

    void setPushTokenRegistered(boolean registered);

    boolean isPushTokenRegistered();
}
