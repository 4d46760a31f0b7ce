package pelvevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvevia.stubs.StandInServers;

public class ClientUpdaterTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	@Rule
	public final TestRoots.StandIns standIns = new TestRoots.StandIns();

	@Test
	public void installsTheChannelOnceAndReportsProgress() throws Exception {
		LauncherConfig config = TestRoots.load(temp.getRoot(), TestRoots.settings(standIns.servers));
		UserSession session = TestRoots.signIn(config);
		final List<String> messages = new ArrayList<String>();
		ClientUpdater.ProgressListener listener = new ClientUpdater.ProgressListener() {
			@Override
			public void update(String message, int progress) {
				messages.add(progress + " " + message);
			}
		};

		String version = new ClientUpdater(config).ensureInstalled(session, "Test", listener);
		assertEquals(standIns.servers.manifest("test").getProperty("client.version"), version);
		File client = new File(temp.getRoot(), "client/test");
		assertTrue(new File(client, "game.jar").isFile());
		assertTrue(new File(client, "natives").isDirectory());
		assertEquals(Collections.singletonList("fullscreen:true"), Files.readAllLines(
				new File(client, "options.txt").toPath(), StandardCharsets.UTF_8).subList(0, 1));
		assertEquals(version, new String(Files.readAllBytes(new File(client, ".client-version").toPath()),
				StandardCharsets.UTF_8).trim());
		assertTrue(new String(Files.readAllBytes(new File(client, ".mdz-install").toPath()),
				StandardCharsets.UTF_8).contains("account=dev\nchannel=test\n"));
		assertTrue(messages.toString(), messages.toString().contains("Защищённая загрузка"));
		assertEquals("100 Клиент test установлен", messages.get(messages.size() - 1));

		messages.clear();
		assertEquals(version, new ClientUpdater(config).ensureInstalled(session, "test", listener));
		assertEquals("[2 Проверка канала test..., 100 Клиент test актуален]", messages.toString());
	}

	@Test
	public void refusesBadArchivesAndUnsafeSettings() throws Exception {
		LauncherConfig config = TestRoots.load(temp.getRoot(), TestRoots.settings(standIns.servers));
		UserSession session = TestRoots.signIn(config);
		File client = new File(temp.getRoot(), "client/stable");

		standIns.servers.manifest("stable").setProperty("client.sha256", "0123456789abcdef0123456789abcdef");
		assertFails(config, session, "Контрольная сумма клиента не совпала");
		assertFalse(client.exists());

		standIns.servers.setArchive("stable", StandInServers.zip(Collections.singletonMap(
				"natives/../../escape.txt", new byte[] {1})));
		assertFails(config, session, "Опасный путь в архиве клиента");
		assertFalse(client.exists());

		assertFails(config, new UserSession("dev", "", null), "Сначала выполните вход");
		assertFails(TestRoots.load(temp.getRoot(), TestRoots.settings(standIns.servers)
				+ "update.ticketUrl=http://127.0.0.1:" + standIns.servers.httpsPort() + "/v1/download/ticket\n"),
				session, "Защищённый URL выдачи загрузок не настроен");
		assertFails(TestRoots.load(temp.getRoot(), "update.enabled=false\n"), session,
				"Не установлен клиент канала stable");
	}

	private static void assertFails(LauncherConfig config, UserSession session, String expected) {
		try {
			new ClientUpdater(config).ensureInstalled(session, "stable", null);
			fail("installed");
		} catch (Exception ex) {
			assertEquals(expected, ex.getMessage());
		}
	}
}
