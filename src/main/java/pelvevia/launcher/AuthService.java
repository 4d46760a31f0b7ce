/*
 * Contract that turns a login and password into a UserSession, or fails with an AuthException.
 */
package pelvevia.launcher;

public interface AuthService {
	UserSession login(String login, char[] password) throws AuthException;
}
