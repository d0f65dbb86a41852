/*
 * Replacement for the guild SDK's record of the device's current user, set through
 * GuildClient.setUserId/setUserName.
 */
package f3;

public class UserData {
    private static final UserData instance = new UserData();
    public String userId;
    public String userName;

    public static UserData getInstance() {
        return instance;
    }
}
