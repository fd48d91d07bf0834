package app.prefs;

/**
 * Email, name and avatar plus a remember flag. clearIdentity resets the identity fields.
 */
public interface UserPrefs {
    void setEmail(String value);

    String getEmail();

    void setName(String value);

    String getName();

    void clearIdentity();

    void setAvatar(String value);

    String getAvatar();

    void setRemembered(boolean value);

    boolean isRemembered();
}
