package pelvevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LauncherConfigTest {
	private static final String SERVERS = "servers.count=3\n"
			+ "server.1.id=main\nserver.1.host=play.local\nserver.1.port=25570\n"
			+ "server.2.id=test\nserver.2.requiredRoles= Dev, ,Builders,Dev\nserver.2.channel= TEST \n"
			+ "server.3.enabled=false\nserver.3.channel=beta\n";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void loadsFromMdzHomeAndBuildsTheServerList() throws Exception {
		LauncherConfig config = TestRoots.load(temp.getRoot(), "launcher.version=3.1\n" + SERVERS);
		assertEquals(temp.getRoot().getCanonicalFile(), config.getAppRoot());
		assertEquals("3.1", config.getLauncherVersion());

		List<ServerInfo> servers = config.getServers();
		assertEquals(3, servers.size());
		assertEquals("play.local:25570", servers.get(0).getAddress());
		assertEquals("stable", servers.get(0).getChannel());
		assertTrue(servers.get(0).getRequiredRoles().isEmpty());
		assertEquals(new LinkedHashSet<String>(Arrays.asList("Dev", "Builders")),
				servers.get(1).getRequiredRoles());
		assertEquals("test", servers.get(1).getChannel());
		assertEquals("server3", servers.get(2).getId());
		assertFalse(servers.get(2).isEnabled());
		assertEquals("stable", servers.get(2).getChannel());
	}

	@Test
	public void remoteServerKeysOverrideLocalOnesAndFailuresKeepThem() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/servers", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = ("servers.count=4\nserver.1.name=Remote main\n"
						+ "server.4.id=event\nlauncher.version=9\n").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream output = exchange.getResponseBody();
				output.write(body);
				output.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			LauncherConfig config = TestRoots.load(temp.getRoot(),
					"servers.remoteUrl=" + base + "/servers\n" + SERVERS);
			List<ServerInfo> servers = config.getServers();
			assertEquals(4, servers.size());
			assertEquals("Remote main", servers.get(0).getName());
			assertEquals("play.local", servers.get(0).getHost());
			assertEquals("event", servers.get(3).getId());
			assertEquals("2.0.0", config.getLauncherVersion());

			config = TestRoots.load(temp.getRoot(), "servers.remoteUrl=" + base + "/missing\n" + SERVERS);
			assertEquals(3, config.getServers().size());
			assertEquals("main", config.getServers().get(0).getName());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void userSettingsSurviveAFreshLoad() throws Exception {
		LauncherConfig config = TestRoots.load(temp.getRoot(), "game.memory=1024M\n");
		assertEquals("1024M", config.getMemory());
		config.saveUserSettings("Вася", true, "3072M");
		config = LauncherConfig.load();
		assertEquals("Вася", config.getRememberedLogin());
		assertTrue(config.isRememberLogin());
		assertEquals("3072M", config.getMemory());

		config.saveUserSettings("Вася", false, "4096M");
		config = LauncherConfig.load();
		assertEquals("", config.getRememberedLogin());
		assertFalse(config.isRememberLogin());
		assertEquals("4096M", config.getMemory());
	}
}
