package app.device;

/**
 * Read-only view of the user's name, email, company and job title.
 */
public interface UserInfo {
    String getName();

    String getEmail();

    String getCompany();

    String getJobTitle();
}
