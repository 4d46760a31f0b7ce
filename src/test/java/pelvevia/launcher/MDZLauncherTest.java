package pelvevia.launcher;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MDZLauncherTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void selfTestPassesWithTheShippedSettings() throws Exception {
		File config = new File(temp.getRoot(), "launcher/config");
		config.mkdirs();
		Files.copy(new File("config/launcher.properties").toPath(),
				new File(config, "launcher.properties").toPath());
		System.setProperty("mdz.home", temp.getRoot().getPath());
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream original = System.out;
		System.setOut(new PrintStream(output, true, "UTF-8"));
		try {
			MDZLauncher.main(new String[] {"--self-test"});
		} finally {
			System.setOut(original);
		}
		assertTrue(output.toString("UTF-8"), output.toString("UTF-8").contains("MDZ Launcher self-test: OK"));
	}
}
