package pelvevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;

public class LegacyServerPingerTest {
	@Rule
	public final TestRoots.StandIns standIns = new TestRoots.StandIns();

	@Test
	public void readsMotdAndPlayersAndShowsAClosedPortOffline() throws Exception {
		int gamePort = standIns.servers.gamePort(0);
		ServerSocket closed = new ServerSocket(0);
		int closedPort = closed.getLocalPort();
		closed.close();
		LegacyServerPinger.PingResult online = LegacyServerPinger.ping(server(gamePort), 3000);
		assertTrue(online.isOnline());
		assertEquals("§aPelveVia stand-in " + gamePort, online.getMotd());
		assertEquals(0, online.getPlayers());
		assertEquals(20, online.getMaxPlayers());

		LegacyServerPinger.PingResult offline = LegacyServerPinger.ping(server(closedPort), 3000);
		assertFalse(offline.isOnline());
		assertEquals("Оффлайн", offline.getMotd());
	}

	private static ServerInfo server(int port) {
		return new ServerInfo("s", "s", "", "127.0.0.1", port, true, null, "stable");
	}
}
