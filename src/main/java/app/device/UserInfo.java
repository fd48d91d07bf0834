package app.device;

/**
 * Read-only view of the values the Beacon API calls send: device id, app id, beacon id and the
 * user's email.
 */
public interface UserInfo {
    String getDeviceId();

    String getAppId();

    String getBeaconId();

    String getUserEmail();
}
