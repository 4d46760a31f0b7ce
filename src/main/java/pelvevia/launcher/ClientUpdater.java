/*
 * Installs or refreshes a game client for the "stable" or "test" channel in a per-channel runtime
 * folder. When updates are disabled, it only checks the installed files. Otherwise ensureInstalled
 * reads a properties manifest and returns early if the recorded version matches and validateClient
 * passes. If not, it gets a URL and AES key from a ticket endpoint, streams and decrypts the
 * archive into a staging file, and checks its size and SHA-256. It then unpacks into a scratch
 * folder and copies that over the runtime folder, writing version, identity and default option
 * files afterwards; a stored device id goes with both network requests.
 */
package pelvevia.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Протокол обновлений:
 * 1) статический properties-манифест не содержит ссылки и ключа;
 * 2) POST на URL выдачи загрузок возвращает key/url для аккаунта/канала;
 * 3) сервер отдаёт AES-128-GCM ciphertext;
 * 4) клиент проверяет GCM tag и промежуточный SHA-256 до распаковки;
 * 5) итоговая папка client/<channel> после этого проверяется game jar/natives.
 */
public final class ClientUpdater {
    /**
     * Source of every folder, URL, timeout, file name and flag used here; the updater keeps no
     * other state between calls.
     */
    private final LauncherConfig config;

    public ClientUpdater(LauncherConfig config) {
        this.config = config;
    }

    /**
     * Returns the installed version string and reports every failure as an exception with a
     * user-facing message. The session must be non-null with a non-empty token, checked before any
     * disk or network work. With updates disabled, the result is whatever the version file holds,
     * which is an empty string when no version was ever written.
     */
    public String ensureInstalled(UserSession session, String channel,
                                  ProgressListener listener) throws Exception {
        if (session == null || session.getToken().length() == 0) {
            throw new IOException("Сначала выполните вход");
        }
        // Trims and lower-cases the channel, maps null to "stable" and rejects anything else, so "
        // Test " becomes "test" but "beta" throws.
        channel = normalizeChannel(channel);
        File targetRoot = config.getRuntimeRoot(channel);
        if (!config.isUpdateEnabled()) {
            String invalid = validateClient(channel);
            if (invalid != null) throw new IOException(invalid);
            return readLocalVersion(targetRoot);
        }
        String manifestUrl = config.getClientManifestUrl(channel);
        if (manifestUrl.length() == 0) {
            throw new IOException("URL обновлений клиента не настроен");
        }
        notify(listener, "Проверка канала " + channel + "...", 2);
        Properties manifest = fetchProperties(manifestUrl);
        // A missing flag counts as enabled. Boolean.parseBoolean accepts only "true" in any case,
        // so "false", "no" and even "yes" all block the install.
        if (!Boolean.parseBoolean(manifest.getProperty("client.enabled", "true"))) {
            throw new IOException("Сборка канала " + channel + " пока не опубликована");
        }
        String version = required(manifest, "client.version");
        String expectedSha = required(manifest, "client.sha256").toLowerCase();
        // An absent or unparsable size becomes -1, and downloadEncrypted skips the size check for
        // any value not above zero.
        long expectedSize = parseLong(manifest.getProperty("client.size", "-1"), -1L);
        String local = readLocalVersion(targetRoot);
        // A matching version alone is not enough: if the game jar or natives folder is gone, the
        // client is downloaded again.
        if (version.equals(local) && validateClient(channel) == null) {
            notify(listener, "Клиент " + channel + " актуален", 100);
            return version;
        }
        // Staging lives under the app root, apart from the runtime folder, so the installed client
        // is only touched once copyTree runs.
        File staging = new File(config.getAppRoot(), "updates/" + channel);
        if (!staging.isDirectory() && !staging.mkdirs()) {
            throw new IOException("Не удалось создать папку обновлений");
        }
        // This file holds the decrypted archive, because downloadEncrypted writes cipher output.
        // The SHA-256 check below therefore covers the plaintext zip.
        File archive = new File(staging, "client-" + safeVersion(version) + ".zip");
        // Decrypted bytes go into this file first and get the final archive name only after
        // downloadEncrypted returns normally, i.e. after the GCM tag was accepted.
        File part = new File(archive.getPath() + ".part");
        File extract = new File(staging, "client-staging");
        // Clearing and recreating the scratch folder keeps files from an earlier, aborted
        // extraction from being copied into the runtime folder.
        deleteRecursively(extract);
        if (!extract.mkdirs()) throw new IOException("Не удалось создать временную папку клиента");
        if (part.exists() && !part.delete()) throw new IOException("Не удалось очистить временный файл");
        // The ticket endpoint is contacted only after the up-to-date check has failed, so a
        // current client needs no grant.
        DownloadGrant grant = requestGrant(session, channel);
        try {
            downloadEncrypted(grant, part, expectedSize, listener);
        } finally {
            // Runs whether the download succeeds or throws, zeroing the key array in place; the
            // grant must not be used afterwards.
            grant.clear();
        }
        // The old archive is removed first because File.renameTo behaviour with an existing target
        // depends on the platform; Files.move with REPLACE_EXISTING is the fallback when renaming
        // fails, e.g. across file stores.
        if (archive.exists() && !archive.delete()) {
            throw new IOException("Не удалось заменить архив обновления");
        }
        if (!part.renameTo(archive)) {
            Files.move(part.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        notify(listener, "Проверка целостности...", 83);
        // On a mismatch the archive is deleted so no rejected zip stays in staging.
        if (!sha256(archive).equalsIgnoreCase(expectedSha)) {
            archive.delete();
            throw new IOException("Контрольная сумма клиента не совпала");
        }
        notify(listener, "Распаковка клиента...", 87);
        extract(archive, extract, listener);
        notify(listener, "Установка файлов...", 96);
        if (!targetRoot.isDirectory() && !targetRoot.mkdirs()) {
            throw new IOException("Не удалось создать папку клиента");
        }
        // Overlays rather than replaces: files already in the runtime folder but absent from the
        // archive stay, and same-named ones are overwritten.
        copyTree(extract, targetRoot);
        // The defaults are copied only when the user has no options file yet, so existing settings
        // survive every update.
        ensureDefaultFile(targetRoot, "defaults/options.txt", "options.txt");
        ensureDefaultFile(targetRoot, "defaults/optionsof.txt", "optionsof.txt");
        // The version is recorded only after all files are in place, so an interrupted copy leaves
        // the old or no version and the next run retries.
        writeLocalVersion(targetRoot, version);
        writeInstallIdentity(targetRoot, session, channel, deviceId());
        deleteRecursively(extract);
        archive.delete();
        // If validation fails here, the version file already matches, but the up-to-date check
        // above also requires a valid client, so the next run downloads again.
        String invalid = validateClient(channel);
        if (invalid != null) throw new IOException(invalid);
        notify(listener, "Клиент " + channel + " установлен", 100);
        return version;
    }

    /**
     * Returns null when the client looks usable, otherwise a message. Only the game jar and the
     * natives folder are checked for existence, not their contents. Unchecked normalisation means
     * an unknown channel name is looked up rather than rejected.
     */
    public String validateClient(String channel) {
        File root = config.getRuntimeRoot(normalizeChannelUnchecked(channel));
        if (!new File(root, config.getGameJarName()).isFile())
            return "Не установлен клиент канала " + channel;
        if (!new File(root, "natives").isDirectory())
            return "Не установлены библиотеки клиента";
        return null;
    }

    private DownloadGrant requestGrant(UserSession session, String channel) throws Exception {
        String ticketUrl = config.getUpdateTicketUrl();
        // The prefix test ignores case and runs before any connection, so the bearer token is only
        // ever sent to an https URL.
        if (ticketUrl.length() == 0 || !ticketUrl.toLowerCase().startsWith("https://")) {
            throw new IOException("Защищённый URL выдачи загрузок не настроен");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ticketUrl).openConnection();
            connection.setConnectTimeout(config.getUpdateConnectTimeoutMs());
            connection.setReadTimeout(config.getUpdateReadTimeoutMs());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + session.getToken());
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent",
                    "PelveVia-Launcher/" + config.getLauncherVersion());
            // The form body carries the URL-encoded channel and device id; fixed-length streaming
            // sends it with an exact Content-Length.
            byte[] body = ("channel=" + encode(channel) + "&deviceId=" +
                    encode(deviceId())).getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream output = connection.getOutputStream();
            try { output.write(body); } finally { output.close(); }
            int code = connection.getResponseCode();
            // The error stream is read for non-2xx replies; it can be null, which readAll turns
            // into an empty string.
            String response = readAll(code >= 200 && code < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            if (code < 200 || code >= 300) {
                // A JSON "message" field from the server becomes the exception text; without it
                // the message names the HTTP status code.
                String message = extractString(response, "message");
                throw new IOException(message.length() == 0 ?
                        "Выдача загрузки: HTTP " + code : message);
            }
            String url = extractString(response, "downloadUrl");
            String keyBase64 = extractString(response, "key");
            if (url.length() == 0 || keyBase64.length() == 0) {
                throw new IOException("Некорректный ответ сервера загрузок");
            }
            // The key uses the URL-safe Base64 alphabet. A malformed value makes the decoder throw
            // IllegalArgumentException rather than IOException, and the key length is checked
            // later in downloadEncrypted.
            return new DownloadGrant(url, Base64.getUrlDecoder().decode(keyBase64));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Plain GET of a properties file. Loading through a UTF-8 Reader keeps non-Latin values
     * intact, whereas Properties.load on a raw stream would assume ISO-8859-1.
     */
    private Properties fetchProperties(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(config.getUpdateConnectTimeoutMs());
            connection.setReadTimeout(config.getUpdateReadTimeoutMs());
            connection.setRequestProperty("Accept", "text/plain, text/x-java-properties");
            connection.setRequestProperty("User-Agent",
                    "PelveVia-Launcher/" + config.getLauncherVersion());
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Сервер обновлений вернул HTTP " + code);
            }
            Properties properties = new Properties();
            InputStreamReader input = new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8);
            try { properties.load(input); } finally { input.close(); }
            return properties;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void downloadEncrypted(DownloadGrant grant, File output, long expectedSize,
                                   ProgressListener listener) throws Exception {
        // Exactly 16 bytes are required, matching the AES-128 key the server is expected to send.
        if (grant.key.length != 16) {
            throw new IOException("Некорректный ключ загрузки");
        }
        HttpURLConnection connection = null;
        OutputStream fileOutput = null;
        try {
            connection = (HttpURLConnection) new URL(grant.url).openConnection();
            connection.setConnectTimeout(config.getUpdateConnectTimeoutMs());
            connection.setReadTimeout(config.getUpdateReadTimeoutMs());
            connection.setRequestProperty("User-Agent",
                    "PelveVia-Launcher/" + config.getLauncherVersion());
            connection.setRequestProperty("X-MDZ-Device", deviceId());
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                String error = readAll(connection.getErrorStream());
                throw new IOException(error.length() == 0 ?
                        "Не удалось скачать клиент: HTTP " + code : error);
            }
            String encryption = connection.getHeaderField("X-MDZ-Encrypted");
            String ivBase64 = connection.getHeaderField("X-MDZ-IV");
            // Both headers must be present and the scheme must match case-insensitively; otherwise
            // nothing is written to the output file.
            if (!"AES-128-GCM".equalsIgnoreCase(encryption) || ivBase64 == null) {
                throw new IOException("Сервер не включил защищённую передачу сборки");
            }
            // The IV uses URL-safe Base64 like the key. The 128-bit tag length given here is what
            // doFinal verifies.
            byte[] iv = Base64.getUrlDecoder().decode(ivBase64);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(grant.key, "AES"),
                    new GCMParameterSpec(128, iv));
            // Returns -1 when the server sends no Content-Length, which switches progress to a
            // fixed 30.
            long total = connection.getContentLengthLong();
            InputStream input = new BufferedInputStream(
                    connection.getInputStream(), 128 * 1024);
            fileOutput = new BufferedOutputStream(
                    new FileOutputStream(output), 128 * 1024);
            byte[] buffer = new byte[128 * 1024];
            long read = 0;
            int readBytes;
            int lastStep = -1;
            try {
                while ((readBytes = input.read(buffer)) != -1) {
                    read += readBytes;
                    byte[] plain = cipher.update(buffer, 0, readBytes);
                    if (plain != null && plain.length > 0) fileOutput.write(plain);
                    // Maps ciphertext progress onto 5..79. Example: total 200 MB, read 100 MB
                    // gives 5 + 100*74/200 = 42. Listeners are called only when the integer step
                    // changes, so at most about 75 updates are sent for a known length.
                    int step = total > 0 ? 5 + (int) Math.min(74, read * 74 / total) : 30;
                    if (step != lastStep) {
                        lastStep = step;
                        notify(listener, "Защищённая загрузка: " + formatBytes(read) +
                                (total > 0 ? " / " + formatBytes(total) : ""), step);
                    }
                }
                // Checks the GCM tag. A mismatch throws AEADBadTagException, caught below, which
                // deletes the partial output.
                byte[] tail = cipher.doFinal();
                if (tail != null && tail.length > 0) fileOutput.write(tail);
            } finally {
                // Nested finally closes the file even if closing the network stream throws;
                // nulling the field stops the outer finally from closing it twice.
                try {
                    input.close();
                } finally {
                    fileOutput.close();
                    fileOutput = null;
                }
            }
            // Compares the decrypted length, which excludes the 16-byte tag, with the manifest
            // size; a mismatch removes the file.
            if (expectedSize > 0 && output.length() != expectedSize) {
                output.delete();
                throw new IOException("Размер расшифрованного клиента не совпал");
            }
        } catch (AEADBadTagException exception) {
            output.delete();
            throw new IOException("Проверка шифрования сборки не пройдена", exception);
        } finally {
            if (fileOutput != null) try { fileOutput.close(); } catch (Exception ignored) {}
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Unpacks every entry under target, rejecting any entry that would land outside it.
     * Backslashes are turned into slashes before checking, so Windows-style names are checked the
     * same way.
     */
    private void extract(File archive, File target,
                         ProgressListener listener) throws Exception {
        ZipInputStream input = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(archive)));
        ZipEntry entry;
        int count = 0;
        try {
            // The trailing separator makes the prefix test exact, so a sibling such as
            // "client-staging2" does not pass as inside "client-staging".
            String canonicalTarget = target.getCanonicalPath() + File.separator;
            while ((entry = input.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                if (name.startsWith("/") || name.contains("../")) {
                    throw new IOException("Опасный путь в архиве клиента");
                }
                // The canonical check also catches paths that escape through forms the textual
                // check above does not match.
                File out = new File(target, name).getCanonicalFile();
                if (!out.getPath().startsWith(canonicalTarget)) {
                    throw new IOException("Опасный путь в архиве клиента");
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("Не удалось создать " + out);
                    }
                } else {
                    File parent = out.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Не удалось создать " + parent);
                    }
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(out));
                    try {
                        byte[] buffer = new byte[64 * 1024];
                        int n;
                        while ((n = input.read(buffer)) != -1) output.write(buffer, 0, n);
                    } finally { output.close(); }
                }
                input.closeEntry();
                count++;
                // Reports every 40 entries at a fixed 91 percent, since the total entry count is
                // not known in advance.
                if (count % 40 == 0) {
                    notify(listener, "Распаковка файлов: " + count, 91);
                }
            }
        } finally { input.close(); }
    }

    /**
     * Recursive merge: directories are created as needed and files replaced. A null listFiles
     * result, e.g. on an I/O error, is skipped without error.
     */
    private static void copyTree(File source, File target) throws Exception {
        if (source.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Не удалось создать " + target);
            }
            File[] children = source.listFiles();
            if (children != null) for (File child : children) copyTree(child, new File(target, child.getName()));
        } else {
            File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Не удалось создать " + parent);
            }
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Does nothing when the target file exists or the default file is missing.
     */
    private static void ensureDefaultFile(File root, String defaultRelative,
                                          String targetRelative) throws Exception {
        File target = new File(root, targetRelative);
        if (target.isFile()) return;
        File def = new File(root, defaultRelative);
        if (def.isFile()) {
            Files.copy(def.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Holds the download URL and the raw AES key; clear zeros the very array passed in, with no
     * copy kept.
     */
    private static final class DownloadGrant {
        final String url;
        final byte[] key;
        DownloadGrant(String url, byte[] key) { this.url = url; this.key = key; }
        void clear() { Arrays.fill(key, (byte) 0); }
    }

    /**
     * Reuses the stored id when it is 16 to 80 characters from the allowed set; otherwise a random
     * UUID (36 characters) replaces the file. Example: a hand-edited "abc" is too short and gets
     * replaced.
     */
    private String deviceId() throws IOException {
        File directory = new File(config.getAppRoot(), "config");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Не удалось создать config");
        }
        File file = new File(directory, "device.id");
        if (file.isFile()) {
            String existing = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            if (existing.matches("[A-Za-z0-9._-]{16,80}")) return existing;
        }
        String fresh = UUID.randomUUID().toString();
        Files.write(file.toPath(), (fresh + "\n").getBytes(StandardCharsets.UTF_8));
        return fresh;
    }

    /**
     * Writes key=value lines. safeLine strips line breaks and replaces "=" so each value stays on
     * one line as a single value; the timestamp is ISO-8601 UTC from Instant.
     */
    private static void writeInstallIdentity(File root, UserSession session,
                                             String channel, String deviceId) throws IOException {
        String text = "account=" + safeLine(session.getUsername()) + "\n" +
                "channel=" + safeLine(channel) + "\n" +
                "device=" + safeLine(deviceId) + "\n" +
                "installedAt=" + Instant.now().toString() + "\n";
        Files.write(new File(root, ".mdz-install").toPath(),
                text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Missing or unreadable files yield an empty string, which never equals a manifest version
     * because required rejects empty values.
     */
    private static String readLocalVersion(File root) {
        File versionFile = new File(root, ".client-version");
        if (!versionFile.isFile()) return "";
        try {
            return new String(Files.readAllBytes(versionFile.toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception exception) { return ""; }
    }

    private static void writeLocalVersion(File root, String version) throws IOException {
        Files.write(new File(root, ".client-version").toPath(),
                (version + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Values are trimmed, so a key holding only spaces counts as missing.
     */
    private static String required(Properties properties, String key) throws IOException {
        String value = properties.getProperty(key, "").trim();
        if (value.length() == 0) throw new IOException("В манифесте отсутствует " + key);
        return value;
    }

    private static String normalizeChannel(String channel) throws IOException {
        channel = normalizeChannelUnchecked(channel);
        if (!"stable".equals(channel) && !"test".equals(channel)) {
            throw new IOException("Неизвестный канал обновлений");
        }
        return channel;
    }

    private static String normalizeChannelUnchecked(String channel) {
        return channel == null ? "stable" : channel.trim().toLowerCase();
    }

    /**
     * Keeps the version usable as a file name, e.g. "1.2 beta/3" becomes "1.2_beta_3".
     */
    private static String safeVersion(String version) {
        return version.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Any parse failure, including surrounding garbage like "12MB", returns the fallback.
     */
    private static long parseLong(String value, long fallback) {
        try { return Long.parseLong(value.trim()); } catch (Exception exception) { return fallback; }
    }

    /**
     * Streams the file through SHA-256 and returns 64 lower-case hex digits, two per byte.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        } finally { input.close(); }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) builder.append(String.format("%02x", value & 0xFF));
        return builder.toString();
    }

    /**
     * A missing path is a no-op; the first file that cannot be deleted throws, leaving the rest in
     * place.
     */
    private static void deleteRecursively(File file) throws IOException {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteRecursively(child);
        }
        if (!file.delete()) throw new IOException("Не удалось удалить " + file.getPath());
    }

    private static void notify(ProgressListener listener, String message, int progress) {
        // A null listener is allowed; progress is clamped to 0..100 before it is passed on.
        if (listener != null) listener.update(message, Math.max(0, Math.min(100, progress)));
    }

    private static String safeLine(String value) {
        return value == null ? "" : value.replace("\r", "").replace("\n", "").replace("=", "_");
    }

    /**
     * Divides by 1024 twice and uses Locale.US for a dot decimal, e.g. 1572864 bytes gives "1.5"
     * followed by the unit suffix.
     */
    private static String formatBytes(long bytes) {
        return String.format(Locale.US, "%.1f МБ", bytes / 1024.0 / 1024.0);
    }

    private static String encode(String value) throws IOException {
        // Null becomes an empty parameter value.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Joins lines without separators, so multi-line bodies collapse into one line; null input
     * yields an empty string.
     */
    private static String readAll(InputStream input) throws IOException {
        if (input == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        } finally { reader.close(); }
        return builder.toString();
    }

    private static String extractString(String json, String name) {
        Matcher matcher = Pattern.compile("\\\"" + Pattern.quote(name) + "\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"")
                .matcher(json == null ? "" : json);
        if (!matcher.find()) return "";
        return matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Receives a status message and a percentage already clamped to 0..100 by notify.
     */
    public interface ProgressListener { void update(String message, int progress); }
}
