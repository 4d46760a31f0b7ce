package pelvevia.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.rules.ExternalResource;

import pelvevia.stubs.StandInServers;

/** Lays out app roots and starts the stand-ins, trusting their certificate. */
final class TestRoots {
	private TestRoots() {
	}

	/** Writes launcher/config/launcher.properties under appRoot, points mdz.home at it and loads. */
	static LauncherConfig load(File appRoot, String properties) throws IOException {
		File config = new File(appRoot, "launcher/config");
		config.mkdirs();
		Files.write(new File(config, "launcher.properties").toPath(),
				properties.getBytes(StandardCharsets.UTF_8));
		System.setProperty("mdz.home", appRoot.getPath());
		return LauncherConfig.load();
	}

	/** The stand-ins on free ports, with one game server, for the length of each test. */
	static final class StandIns extends ExternalResource {
		StandInServers servers;

		@Override
		protected void before() throws Exception {
			servers = start();
		}

		@Override
		protected void after() {
			try {
				servers.stop();
			} catch (IOException ignored) {
			}
		}
	}

	private static StandInServers start() throws Exception {
		File keyStore = StandInServers.keyStore(new File("build/stand-in.p12"));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(StandInServers.load(keyStore));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		return new StandInServers(new File("stubs"), keyStore, 0, 0);
	}

	/** Launcher settings that point at the stand-ins, as stubs/launcher.properties does. */
	static String settings(StandInServers standIns) {
		String base = "https://127.0.0.1:" + standIns.httpsPort();
		return "auth.remote.url=" + base + StandInServers.AUTH_PATH + "\n"
				+ "update.clientManifestBaseUrl=" + base + StandInServers.MANIFEST_PATH + "\n"
				+ "update.ticketUrl=" + base + StandInServers.TICKET_PATH + "\n"
				+ "game.jar=game.jar\ngame.mainClass=pelvevia.launcher.GameEntryPoint\n"
				+ "servers.count=1\nserver.1.port=" + standIns.gamePort(0) + "\n";
	}

	/** Signs in as the stand-in's dev user through the launcher's own HTTPS sign-in. */
	static UserSession signIn(LauncherConfig config) throws AuthException {
		return new HttpAuthService(config.getAuthUrl(), config.getLauncherVersion(),
				5000, 5000, false).login("dev", "dev123".toCharArray());
	}
}
