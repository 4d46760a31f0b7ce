package pelvevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalAuthServiceTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void signsInWithTheFilesRolesAndRefusesEverythingElse() throws Exception {
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
				new PBEKeySpec("секрет".toCharArray(), new byte[] {1, 2, 3, (byte) 0xAB}, 120000, 256))
				.getEncoded();
		StringBuilder hex = new StringBuilder();
		for (byte value : hash) {
			hex.append(String.format("%02x", value & 0xFF));
		}
		File users = temp.newFile("users.properties");
		Files.write(users.toPath(), ("user.dev.salt=010203ab\nuser.dev.hash=" + hex
				+ "\nuser.dev.roles=Dev, Builders\nuser.broken.salt=xyz\nuser.broken.hash=00\n")
				.getBytes(StandardCharsets.UTF_8));
		LocalAuthService service = new LocalAuthService(users);

		UserSession session = service.login("dev", "секрет".toCharArray());
		assertEquals("dev", session.getUsername());
		assertFalse(session.getToken().isEmpty());
		assertEquals(new LinkedHashSet<String>(Arrays.asList("Dev", "Builders")), session.getRoles());
		assertFalse(session.getToken().equals(service.login("dev", "секрет".toCharArray()).getToken()));

		assertRefused(service, "dev", "wrong", "Неверный логин или пароль");
		assertRefused(service, "nobody", "секрет", "Неверный логин или пароль");
		assertRefused(service, "", "секрет", "Неверный логин или пароль");
		assertRefused(service, "broken", "секрет", "Некорректная запись пользователя broken");
		assertRefused(new LocalAuthService(new File(temp.getRoot(), "missing.properties")), "dev",
				"секрет", "missing.properties");
	}

	private static void assertRefused(AuthService service, String login, String password,
			String expected) {
		try {
			service.login(login, password.toCharArray());
			fail("login " + login + " passed");
		} catch (AuthException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(expected));
		}
	}
}
