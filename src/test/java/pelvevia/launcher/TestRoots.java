package pelvevia.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Lays out an app root with launcher/config/launcher.properties and points mdz.home at it. */
final class TestRoots {
	private TestRoots() {
	}

	static LauncherConfig load(File appRoot, String properties) throws IOException {
		File config = new File(appRoot, "launcher/config");
		config.mkdirs();
		Files.write(new File(config, "launcher.properties").toPath(),
				properties.getBytes(StandardCharsets.UTF_8));
		System.setProperty("mdz.home", appRoot.getPath());
		return LauncherConfig.load();
	}
}
