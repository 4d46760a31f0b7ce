package pelvevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvevia.stubs.StandInServers;

public class GameClientLauncherTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	@Rule
	public final TestRoots.StandIns standIns = new TestRoots.StandIns();

	@Test
	public void launchedGameGetsItsSettingsAndEndsByTheWatcher() throws Exception {
		LauncherConfig config = TestRoots.load(temp.getRoot(), TestRoots.settings(standIns.servers));
		UserSession session = TestRoots.signIn(config);
		new ClientUpdater(config).ensureInstalled(session, "stable", null);
		linkJava();
		File launcherJar = new File(temp.getRoot(), "launcher/build/MDZLauncher.jar");
		launcherJar.getParentFile().mkdirs();
		Files.write(launcherJar.toPath(), StandInServers.jar("pelvevia/launcher/GameEntryPoint.class",
				"pelvevia/launcher/GameEntryPoint$1.class"));
		ServerInfo server = config.getServers().get(0);

		Process game = new GameClientLauncher(config).launch(session, server, "256M");
		assertTrue("the game did not exit", game.waitFor(60, TimeUnit.SECONDS));
		File client = new File(temp.getRoot(), "client/stable");
		String log = new String(Files.readAllBytes(new File(client, "output-client-launcher.log").toPath()),
				StandardCharsets.UTF_8);
		assertEquals(log, 0, game.exitValue());
		assertTrue(log, log.contains("--serverip=127.0.0.1:" + standIns.servers.gamePort(0)));
		assertTrue(log, log.contains("Left the world"));
		assertEquals(Arrays.asList("USERNAME=dev", "SESSION=" + session.getToken(), "ROLES=Dev",
				"SERVER=" + server.getAddress(), "MEMORY=256M", "AUTO_CONNECT=1"),
				Files.readAllLines(new File(client, "Config/launcher.cfg").toPath(), StandardCharsets.UTF_8));
		String options = new String(Files.readAllBytes(new File(client, "options.txt").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(options, options.contains("fullscreen:false"));
		assertFalse(options, options.contains("fullscreen:true"));
	}

	@Test
	public void watcherKeepsTheGameOnTheMainMenu() throws Exception {
		String classPath = new File("build/classes").getAbsolutePath() + File.pathSeparator
				+ new File("build/test-classes").getAbsolutePath();
		Process game = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dstandin.mainMenu=true", "-cp", classPath, GameEntryPoint.class.getName(), "--serverip=s")
				.directory(temp.getRoot()).redirectErrorStream(true).start();
		try {
			BufferedReader output = new BufferedReader(new InputStreamReader(game.getInputStream(), StandardCharsets.UTF_8));
			String line = output.readLine();
			while (line != null && !line.startsWith("Left the world")) {
				line = output.readLine();
			}
			assertEquals("Left the world, main menu shown", line);
			// The watcher ends the game about 2 s after leaving a world, but only on the multiplayer screen.
			assertFalse("the watcher ended the game on the main menu", game.waitFor(4, TimeUnit.SECONDS));
		} finally {
			game.destroy();
		}
	}

	@Test
	public void validateNamesWhatIsMissing() throws Exception {
		LauncherConfig config = TestRoots.load(temp.getRoot(), "game.jar=game.jar\n");
		GameClientLauncher launcher = new GameClientLauncher(config);
		assertEquals("Не найдена Java 8 лаунчера", launcher.validate("stable"));
		linkJava();
		assertEquals("Не установлен игровой клиент", launcher.validate("stable"));
		File client = new File(temp.getRoot(), "client/stable");
		client.mkdirs();
		Files.write(new File(client, "game.jar").toPath(), new byte[0]);
		assertEquals("Не установлены библиотеки клиента", launcher.validate("stable"));
		new File(client, "natives").mkdir();
		assertEquals(null, launcher.validate("stable"));
	}

	/** The bundled Java: this JVM's java under the name the launcher looks for. */
	private void linkJava() throws Exception {
		File java = new File(temp.getRoot(), "java64/bin/java.exe");
		java.getParentFile().mkdirs();
		Files.createSymbolicLink(java.toPath(), new File(System.getProperty("java.home"), "bin/java").toPath());
	}
}
