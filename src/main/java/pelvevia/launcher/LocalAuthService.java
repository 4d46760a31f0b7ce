package pelvevia.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.UUID;

/**
 * Local development sign-in. The users file holds, per login, user.<login>.salt and
 * user.<login>.hash (hex, PBKDF2 as PasswordUtil derives it) and user.<login>.roles (comma list).
 */
public final class LocalAuthService implements AuthService {
	private final File usersFile;

	public LocalAuthService(File usersFile) {
		this.usersFile = usersFile;
	}

	@Override
	public UserSession login(String login, char[] password) throws AuthException {
		if (!usersFile.isFile()) {
			throw new AuthException("Не найден файл локальных пользователей: " + usersFile.getPath());
		}
		Properties users = new Properties();
		try {
			// Read as UTF-8, like launcher.properties, so Cyrillic logins work.
			Reader reader = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8);
			try {
				users.load(reader);
			} finally {
				reader.close();
			}
		} catch (IOException ex) {
			throw new AuthException("Не удалось прочитать файл локальных пользователей: "
					+ usersFile.getPath(), ex);
		}

		String prefix = "user." + login + ".";
		String salt = users.getProperty(prefix + "salt");
		String hash = users.getProperty(prefix + "hash");
		// An unknown login and a wrong password give the same message.
		if (login == null || login.length() == 0 || (salt == null && hash == null)) {
			throw new AuthException("Неверный логин или пароль");
		}
		try {
			if (!PasswordUtil.verify(password, salt, hash)) {
				throw new AuthException("Неверный логин или пароль");
			}
		} catch (IllegalArgumentException ex) {
			throw new AuthException("Некорректная запись пользователя " + login
					+ " в файле локальных пользователей", ex);
		} catch (GeneralSecurityException ex) {
			throw new AuthException("Ошибка проверки пароля", ex);
		}
		return new UserSession(login, UUID.randomUUID().toString(),
				LauncherConfig.parseCsv(users.getProperty(prefix + "roles", "")));
	}
}
