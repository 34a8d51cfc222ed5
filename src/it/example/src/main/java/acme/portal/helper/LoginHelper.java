package acme.portal.helper;

/**
 * Steps that the portal tests share.
 */
public class LoginHelper {
    public static String signIn(String user) {
        return "session-" + user;
    }
}
