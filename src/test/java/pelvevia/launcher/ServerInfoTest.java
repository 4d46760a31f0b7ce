package pelvevia.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class ServerInfoTest {
	@Test
	public void visibilityFollowsRolesInAnyCase() {
		UserSession builder = new UserSession("b", "t", new LinkedHashSet<String>(Arrays.asList("builders")));
		UserSession player = new UserSession("p", "t", null);
		ServerInfo restricted = server(true, "Dev", "Builders");
		ServerInfo open = server(true);

		assertTrue(restricted.isVisibleTo(builder));
		assertFalse(restricted.isVisibleTo(player));
		assertTrue(open.isVisibleTo(player));
		assertFalse(server(false).isVisibleTo(builder));
		assertFalse(open.isVisibleTo(null));
	}

	private static ServerInfo server(boolean enabled, String... roles) {
		return new ServerInfo("id", "name", "", "127.0.0.1", 25565, enabled,
				new LinkedHashSet<String>(Arrays.asList(roles)), "stable");
	}
}
