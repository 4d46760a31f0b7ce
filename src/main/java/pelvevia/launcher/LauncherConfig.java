/*
 * Finds the launcher's data directory, loads its required settings file, optionally merges server
 * entries downloaded over HTTP, then loads an optional per-user settings file. Typed getters read
 * these two property sets and fall back to built-in defaults; game memory prefers the per-user
 * value. getServers rebuilds the list from numbered server.N keys on each call, and
 * saveUserSettings rewrites the user file and then the in-memory user values.
 */
package pelvevia.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public final class LauncherConfig {

    private final File appRoot;
    private final File launcherRoot;
    private final File clientRoot;
    private final File javaRoot;
    private final File configFile;
    private final File userSettingsFile;
    /**
     * Launcher settings plus any server and servers keys merged from the remote list; read through
     * get() and its typed helpers.
     */
    private final Properties values = new Properties();
    /**
     * Login, rememberLogin and game.memory from the user file; empty when that file is absent, and
     * replaced wholesale by saveUserSettings.
     */
    private final Properties userValues = new Properties();

    /**
     * Only derives paths; nothing on disk is checked or created here.
     */
    private LauncherConfig(File appRoot) {
        this.appRoot = appRoot;
        this.launcherRoot = new File(appRoot, "launcher");
        this.clientRoot = new File(appRoot, "client");
        this.javaRoot = new File(appRoot, "java64");
        this.configFile = new File(launcherRoot, "config/launcher.properties");
        this.userSettingsFile = new File(launcherRoot, "config/user.properties");
    }

    public static LauncherConfig load() throws IOException {
        File appRoot = locateAppRoot();
        LauncherConfig config = new LauncherConfig(appRoot);
        config.loadFiles();
        return config;
    }

    /**
     * Lookup order is the mdz.home system property, then LOCALAPPDATA, then APPDATA, then
     * user.home/.pelvevia. A blank value counts as unset, and the result is always canonical.
     */
    private static File locateAppRoot() throws IOException {
        String override = System.getProperty("mdz.home", "").trim();
        if (override.length() > 0) {
            return new File(override).getCanonicalFile();
        }

        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null || localAppData.trim().length() == 0) {
            localAppData = System.getenv("APPDATA");
        }
        if (localAppData != null && localAppData.trim().length() != 0) {
            return new File(localAppData, "PelveVia").getCanonicalFile();
        }

        return new File(System.getProperty("user.home", "."), ".pelvevia").getCanonicalFile();
    }

    private void loadFiles() throws IOException {
        if (!configFile.isFile()) {
            throw new IOException("Не найден конфиг лаунчера: " + configFile.getPath());
        }
        // Read as UTF-8 through a Reader, so non-ASCII values can appear directly in the file.
        Reader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8);
        try {
            values.load(reader);
        } finally {
            reader.close();
        }

        // Runs after the local file is read because it needs servers.remoteUrl and the timeouts
        // from values, and before any getServers call so remote entries override local ones.
        loadRemoteServers();

        if (userSettingsFile.isFile()) {
            InputStream stream = new FileInputStream(userSettingsFile);
            try {
                userValues.load(stream);
            } finally {
                stream.close();
            }
        }
    }

    private void loadRemoteServers() {
        String remoteUrl = get("servers.remoteUrl", "");
        if (remoteUrl.length() == 0) {
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
            connection.setConnectTimeout(getConnectTimeoutMs());
            connection.setReadTimeout(getReadTimeoutMs());
            connection.setRequestProperty("Accept", "text/plain, text/x-java-properties");
            connection.setRequestProperty("User-Agent", "PelveVia-Launcher/" + getLauncherVersion());
            // A non-2xx status leaves the local server list unchanged, and the finally block still
            // disconnects.
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                return;
            }

            Properties remote = new Properties();
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                remote.load(reader);
            } finally {
                reader.close();
            }

            // Only server. and servers. keys are copied, so the remote list can change entries and
            // servers.count but no other setting; a remote value replaces the local one for the
            // same key, and local keys it lacks remain.
            for (String key : remote.stringPropertyNames()) {
                if (key.startsWith("server.") || key.startsWith("servers.")) {
                    values.setProperty(key, remote.getProperty(key));
                }
            }
        } catch (Exception ignored) {
            // Ошибки загрузки удалённого списка серверов игнорируются, остаётся локальный список.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public File getAppRoot() {
        return appRoot;
    }

    public File getProjectRoot() {
        return appRoot;
    }

    public File getLauncherRoot() {
        return launcherRoot;
    }

    public File getRuntimeRoot() {
        return getRuntimeRoot("stable");
    }

    public File getRuntimeRoot(String channel) {
        // Lowercased and stripped to a-z, 0-9, underscore and hyphen, so the name cannot add
        // separators or dots; " Test/../X " becomes testx, and null or an all-stripped value maps
        // to stable.
        String safeChannel = channel == null ? "stable" : channel.trim().toLowerCase().replaceAll("[^a-z0-9_-]", "");
        if (safeChannel.length() == 0) {
            safeChannel = "stable";
        }
        return new File(clientRoot, safeChannel);
    }

    public File getJavaRoot() {
        return javaRoot;
    }

    public String getLauncherVersion() {
        return get("launcher.version", "2.0.0");
    }

    public String getAuthMode() {
        return get("auth.mode", "remote").toLowerCase();
    }

    public String getAuthUrl() {
        return get("auth.remote.url", "");
    }

    public boolean isInsecureHttpAllowed() {
        return getBoolean("auth.remote.allowInsecureHttp", false);
    }

    public int getConnectTimeoutMs() {
        return getInt("network.connectTimeoutMs", 7000);
    }

    public int getReadTimeoutMs() {
        return getInt("network.readTimeoutMs", 15000);
    }

    public String getMemory() {
        // The user file wins; without its game.memory key the launcher value, then 2048M, applies.
        // The user value bypasses get(), so it is not trimmed.
        return userValues.getProperty("game.memory", get("game.memory", "2048M"));
    }

    public String getRememberedLogin() {
        return userValues.getProperty("login", "");
    }

    public boolean isRememberLogin() {
        // Defaults to true when the key is absent; any value other than true, ignoring case, reads
        // as false.
        return Boolean.parseBoolean(userValues.getProperty("rememberLogin", "true"));
    }

    public String getGameMainClass() {
        return get("game.mainClass", "net.minecraft.client.Start");
    }

    public String getGameJarName() {
        return get("game.jar", "minecraft.jar");
    }

    public File getLocalUsersFile() {
        return new File(launcherRoot, get("auth.local.usersFile", "config/local-users.properties"));
    }

    public boolean isUpdateEnabled() {
        return getBoolean("update.enabled", true);
    }

    public String getClientManifestUrl(String channel) {
        String template = get("update.clientManifestBaseUrl",
                "https://files.launcher.example/public/{channel}/client.properties");
        // Every {channel} in the template is replaced by the trimmed, lowercased channel, with
        // null meaning stable; " Test " fills it with test.
        String safeChannel = channel == null ? "stable" : channel.trim().toLowerCase();
        return template.replace("{channel}", safeChannel);
    }

    public String getUpdateTicketUrl() {
        return get("update.ticketUrl", "https://api.launcher.example/v1/download/ticket");
    }

    public int getUpdateConnectTimeoutMs() {
        return getInt("update.connectTimeoutMs", 10000);
    }

    public int getUpdateReadTimeoutMs() {
        return getInt("update.readTimeoutMs", 120000);
    }

    public void saveUserSettings(String login, boolean rememberLogin, String memory) throws IOException {
        File parent = userSettingsFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Не удалось создать " + parent.getPath());
        }

        Properties properties = new Properties();
        // With remembering off an empty login is stored, which clears any login saved earlier.
        properties.setProperty("login", rememberLogin ? login : "");
        properties.setProperty("rememberLogin", String.valueOf(rememberLogin));
        properties.setProperty("game.memory", memory);

        // The file is overwritten with only these three keys.
        FileOutputStream stream = new FileOutputStream(userSettingsFile);
        try {
            properties.store(stream, "PelveVia Launcher local settings");
        } finally {
            stream.close();
        }
        // Memory is updated only after a successful store, so a write failure leaves getters
        // returning the old settings.
        userValues.clear();
        userValues.putAll(properties);
    }

    public List<ServerInfo> getServers() {
        int count = getInt("servers.count", 2);
        List<ServerInfo> result = new ArrayList<ServerInfo>();
        for (int i = 1; i <= count; i++) {
            String prefix = "server." + i + ".";
            String id = get(prefix + "id", "server" + i);
            String name = get(prefix + "name", id);
            String description = get(prefix + "description", "");
            String host = get(prefix + "host", "127.0.0.1");
            int port = getInt(prefix + "port", 25565);
            boolean enabled = getBoolean(prefix + "enabled", true);
            Set<String> requiredRoles = parseCsv(get(prefix + "requiredRoles", ""));
            String channel = get(prefix + "channel", "stable");
            result.add(new ServerInfo(id, name, description, host, port, enabled, requiredRoles, channel));
        }
        return Collections.unmodifiableList(result);
    }

    private String get(String key, String fallback) {
        // Missing keys yield the fallback, and the result is trimmed either way, so callers must
        // pass a non-null fallback.
        return values.getProperty(key, fallback).trim();
    }

    private int getInt(String key, int fallback) {
        try {
            // The fallback passes through get() as text; a non-numeric or out-of-int-range value
            // such as 7s also returns the fallback.
            return Integer.parseInt(get(key, String.valueOf(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private boolean getBoolean(String key, boolean fallback) {
        String value = get(key, String.valueOf(fallback));
        // Only true in any case or exactly 1 count as true; yes or on read as false even when the
        // fallback is true.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static Set<String> parseCsv(String value) {
        // Splits on commas, trims parts and drops blanks and exact duplicates in first-seen order:
        // " admin, ,vip,admin" gives [admin, vip]; null gives an empty set.
        Set<String> result = new LinkedHashSet<String>();
        if (value == null) {
            return result;
        }
        for (String part : value.split(",")) {
            if (part.trim().length() > 0) {
                result.add(part.trim());
            }
        }
        return result;
    }
}
