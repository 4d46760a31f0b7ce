/*
 * Checked exception that carries a message for the user and, optionally, the underlying cause.
 */
package pelvevia.launcher;

public final class AuthException extends Exception {
	public AuthException(String message) {
		super(message);
	}

	public AuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
