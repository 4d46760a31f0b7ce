package pelvevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvevia.stubs.StandInServers;

public class HttpAuthServiceTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	@Rule
	public final TestRoots.StandIns standIns = new TestRoots.StandIns();

	@Test
	public void remoteSignInGivesTheServersSession() throws Exception {
		LauncherConfig config = TestRoots.load(temp.getRoot(), TestRoots.settings(standIns.servers));
		UserSession session = TestRoots.signIn(config);
		assertEquals("dev", session.getUsername());
		assertFalse(session.getToken().isEmpty());
		assertEquals(Collections.singleton("Dev"), session.getRoles());

		assertRefused(new HttpAuthService(config.getAuthUrl(), "2.0.0", 5000, 5000, false),
				"Неверный логин или пароль");
	}

	@Test
	public void plainHttpIsRefusedBeforeAnyConnection() {
		// Nothing listens on port 1: a connection attempt would give another message.
		assertRefused(new HttpAuthService("http://127.0.0.1:1/login", "2.0.0", 5000, 5000, false),
				"Удалённая авторизация требует HTTPS");
	}

	private static void assertRefused(HttpAuthService service, String expected) {
		try {
			service.login("dev", "wrong".toCharArray());
			fail("signed in");
		} catch (AuthException ex) {
			assertEquals(expected, ex.getMessage());
		}
	}
}
