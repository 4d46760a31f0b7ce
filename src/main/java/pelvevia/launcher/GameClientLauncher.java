/*
 * Prepares a game client's runtime folder and starts the client as a child process on a bundled
 * Java runtime. launch resolves its paths from LauncherConfig and checks that the Java executable,
 * game JAR and natives folder exist. It then forces windowed mode in options.txt, writes
 * Config/launcher.cfg with the session and server, and builds the command line. validate runs the
 * same three existence checks without writing anything and returns the first error text, or null
 * when all pass. The child's output and error streams are appended to one log file in the runtime
 * folder.
 */
package pelvevia.launcher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class GameClientLauncher {
	private final LauncherConfig config;

	public GameClientLauncher(LauncherConfig config) {
		this.config = config;
	}

	public Process launch(UserSession session, ServerInfo server, String memory)
			throws IOException {
		// The runtime folder is chosen by the server's channel, and every client file below is
		// resolved against it.
		File runtimeRoot = config.getRuntimeRoot(server.getChannel());
		// findJava returns null when neither executable exists; that result is checked only after
		// all paths are built.
		File java = findJava(config.getJavaRoot());
		File gameJar = new File(runtimeRoot, config.getGameJarName()).getCanonicalFile();
		// This JAR is placed ahead of the game JAR on the classpath, but launch never checks that
		// it exists.
		File launcherJar = new File(config.getLauncherRoot(), "build/MDZLauncher.jar")
				.getCanonicalFile();
		File natives = new File(runtimeRoot, "natives").getCanonicalFile();

		// These checks match validate, but here they throw, so nothing is written to disk when the
		// install is incomplete.
		if (java == null) {
			throw new IOException("Не найдена Java 8 лаунчера");
		}
		if (!gameJar.isFile()) {
			throw new IOException("Не найден игровой JAR: " + gameJar.getName());
		}
		if (!natives.isDirectory()) {
			throw new IOException("Не найдена папка natives");
		}

		// Both writes finish before start(). An IOException from either one aborts the launch
		// before any process exists.
		forceWindowedClient(runtimeRoot);
		writeClientConfig(runtimeRoot, session, server, memory);

		List<String> command = new ArrayList<String>();
		command.add(java.getCanonicalPath());
		command.add("-Xms256M");
		// The memory string is passed through unchanged, so "2G" gives -Xmx2G, and the same string
		// is written to launcher.cfg. The initial heap is fixed at 256M.
		command.add("-Xmx" + memory);
		command.add("-Djava.library.path=" + natives.getCanonicalPath());
		command.add("-cp");
		command.add(launcherJar.getCanonicalPath() + File.pathSeparator
				+ gameJar.getCanonicalPath());
		command.add(config.getGameMainClass());
		// Username, token and server address go onto the command line as they are; safe() is
		// applied only to launcher.cfg.
		command.add("--username=" + session.getUsername());
		command.add("--session=" + session.getToken());
		command.add("--serverip=" + server.getAddress());

		ProcessBuilder builder = new ProcessBuilder(command);
		// Relative paths used by the child process resolve against the runtime folder.
		builder.directory(runtimeRoot);
		File log = new File(runtimeRoot, "output-client-launcher.log");
		// appendTo keeps the output of earlier runs. Because both streams share one file, their
		// lines can interleave.
		builder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
		builder.redirectError(ProcessBuilder.Redirect.appendTo(log));
		// Returns as soon as the process has started; the caller decides whether to wait for it.
		return builder.start();
	}

	/**
	 * Sets every line starting with "fullscreen:" to "fullscreen:false", or appends that line if
	 * none exists. A missing options.txt is skipped, and the file is rewritten only when something
	 * changed. For example, "fullscreen:true" triggers a write, while a file that already holds
	 * "fullscreen:false" is left untouched.
	 */
	private static void forceWindowedClient(File runtimeRoot) throws IOException {
		File options = new File(runtimeRoot, "options.txt");
		if (!options.isFile()) {
			return;
		}
		List<String> lines = Files.readAllLines(options.toPath(), StandardCharsets.UTF_8);
		boolean changed = false;
		boolean found = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// The scan does not stop at the first match, so duplicate fullscreen lines are all
			// normalized.
			if (line.startsWith("fullscreen:")) {
				found = true;
				if (!"fullscreen:false".equals(line)) {
					lines.set(i, "fullscreen:false");
					changed = true;
				}
			}
		}
		if (!found) {
			lines.add("fullscreen:false");
			changed = true;
		}
		if (changed) {
			Files.write(options.toPath(), lines, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Runs the same checks in the same order as launch but returns the first failing message
	 * instead of throwing. It uses plain paths without canonicalizing them, so it cannot throw
	 * IOException.
	 */
	public String validate(String channel) {
		File runtimeRoot = config.getRuntimeRoot(channel);
		if (findJava(config.getJavaRoot()) == null) {
			return "Не найдена Java 8 лаунчера";
		}
		if (!new File(runtimeRoot, config.getGameJarName()).isFile()) {
			return "Не установлен игровой клиент";
		}
		if (!new File(runtimeRoot, "natives").isDirectory()) {
			return "Не установлены библиотеки клиента";
		}
		return null;
	}

	/**
	 * Prefers javaw.exe, which opens no console window, over java.exe, and returns null if neither
	 * exists as a file.
	 */
	private static File findJava(File javaRoot) {
		File javaw = new File(javaRoot, "bin/javaw.exe");
		if (javaw.isFile()) {
			return javaw;
		}
		File java = new File(javaRoot, "bin/java.exe");
		return java.isFile() ? java : null;
	}

	/**
	 * Overwrites Config/launcher.cfg with one KEY=value line per field, using the platform line
	 * separator. Every value passes through safe, so no value can add lines or extra '=' signs.
	 */
	private static void writeClientConfig(File runtimeRoot, UserSession session,
			ServerInfo server, String memory) throws IOException {
		File configDir = new File(runtimeRoot, "Config");
		// The directory check comes first because mkdirs returns false when the directory already
		// exists.
		if (!configDir.isDirectory() && !configDir.mkdirs()) {
			throw new IOException("Не удалось создать client\\Config");
		}

		// Passing false truncates the file. FileWriter writes in the platform default charset.
		FileWriter writer = new FileWriter(new File(configDir, "launcher.cfg"), false);
		try {
			writer.write("USERNAME=" + safe(session.getUsername()) + System.lineSeparator());
			writer.write("SESSION=" + safe(session.getToken()) + System.lineSeparator());
			writer.write("ROLES=" + safe(join(session)) + System.lineSeparator());
			writer.write("SERVER=" + safe(server.getAddress()) + System.lineSeparator());
			writer.write("MEMORY=" + safe(memory) + System.lineSeparator());
			writer.write("AUTO_CONNECT=1" + System.lineSeparator());
		} finally {
			writer.close();
		}
	}

	/**
	 * Joins roles with commas in the set's iteration order, so roles admin and vip give
	 * "admin,vip". An empty set gives an empty string.
	 */
	private static String join(UserSession session) {
		StringBuilder result = new StringBuilder();
		for (String role : session.getRoles()) {
			if (result.length() > 0) {
				result.append(',');
			}
			result.append(role);
		}
		return result.toString();
	}

	/**
	 * null becomes an empty string, CR and LF are dropped, and '=' becomes '_'. For example, "x=y"
	 * followed by a newline becomes "x_y".
	 */
	private static String safe(String value) {
		return value == null ? "" : value.replace("\r", "").replace("\n", "").replace("=", "_");
	}
}
