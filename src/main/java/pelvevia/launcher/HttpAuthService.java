package pelvevia.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

public final class HttpAuthService implements AuthService {
	private final String endpoint;
	private final String launcherVersion;
	/**
	 * Both timeouts are milliseconds passed straight to HttpURLConnection, where 0 means wait
	 * indefinitely.
	 */
	private final int connectTimeout;
	private final int readTimeout;
	private final boolean allowInsecureHttp;

	public HttpAuthService(String endpoint, String launcherVersion,
			int connectTimeout, int readTimeout, boolean allowInsecureHttp) {
		this.endpoint = endpoint;
		this.launcherVersion = launcherVersion;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.allowInsecureHttp = allowInsecureHttp;
	}

	@Override
	public UserSession login(String login, char[] password) throws AuthException {
		if (endpoint == null || endpoint.trim().length() == 0) {
			throw new AuthException("URL сервера авторизации не настроен");
		}
		if (!allowInsecureHttp && !endpoint.toLowerCase().startsWith("https://")) {
			throw new AuthException("Удалённая авторизация требует HTTPS");
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(endpoint).openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");

			// Each value is URL-encoded, so an '&' or '=' inside the password cannot split fields;
			// "a&b" is sent as a%26b.
			String body = "login=" + encode(login)
					+ "&password=" + encode(new String(password))
					+ "&launcherVersion=" + encode(launcherVersion);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Fixed-length mode sends a Content-Length header and streams the body without
			// buffering. It must be set before getOutputStream is called.
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream output = connection.getOutputStream();
			try {
				output.write(bytes);
			} finally {
				output.close();
			}

			int code = connection.getResponseCode();
			// Bodies of non-2xx replies come from the error stream, which can be null; readAll
			// turns null into "".
			String response = readAll(code >= 200 && code < 300
					? connection.getInputStream()
					: connection.getErrorStream());

			// The server's own message is preferred over the generic status text. For example, a
			// 401 with {"message":"Bad password"} throws "Bad password".
			if (code < 200 || code >= 300) {
				String message = extractString(response, "message");
				throw new AuthException(message.length() != 0 ? message
						: "Сервер авторизации вернул HTTP " + code);
			}
			// A missing success field, or one that is not a bare boolean, counts as false.
			if (!extractBoolean(response, "success", false)) {
				String message = extractString(response, "message");
				throw new AuthException(message.length() != 0 ? message
						: "Авторизация отклонена");
			}

			String username = extractString(response, "username");
			String token = extractString(response, "token");
			Set<String> roles = extractArray(response, "roles");
			// Only username and token are required; an empty roles set is accepted.
			if (username.length() == 0 || token.length() == 0) {
				throw new AuthException("Некорректный ответ сервера авторизации");
			}
			return new UserSession(username, token, roles);
		} catch (AuthException ex) {
			throw ex;
		} catch (SSLHandshakeException ex) {
			// The specific IOException subclasses are caught before the generic IOException
			// handler, which would otherwise take them.
			throw new AuthException("Ошибка защищённого HTTPS-соединения. Проверьте "
					+ "дату и время Windows или обновите лаунчер", ex);
		} catch (UnknownHostException ex) {
			throw new AuthException("Не найден адрес сервера авторизации. "
					+ "Проверьте интернет и DNS", ex);
		} catch (SocketTimeoutException ex) {
			throw new AuthException("Сервер авторизации не ответил вовремя", ex);
		} catch (ConnectException ex) {
			throw new AuthException("Не удалось подключиться к серверу авторизации", ex);
		} catch (IOException ex) {
			// The low-level message is appended only when it has visible text.
			String details = ex.getMessage();
			throw new AuthException(details != null && details.trim().length() != 0
					? "Сервер авторизации недоступен: " + details
					: "Сервер авторизации недоступен", ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * null is encoded as an empty value; form encoding turns spaces into '+'.
	 */
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/**
	 * readLine strips line breaks, so the lines of a multi-line body are concatenated with no
	 * separator.
	 */
	private static String readAll(InputStream input) throws IOException {
		if (input == null) {
			return "";
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				input, StandardCharsets.UTF_8));
		StringBuilder result = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
		} finally {
			reader.close();
		}
		return result.toString();
	}

	/**
	 * Finds the first "name":"..." pair anywhere in the text, including inside nested objects, and
	 * returns "" when it is absent or the value is not a string. Only the \" and \\ escapes are
	 * undone; others such as \n stay as written. For example, "message":"Say \"hi\"" yields: Say
	 * "hi".
	 */
	private static String extractString(String json, String name) {
		Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(name)
				+ "\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"");
		Matcher matcher = pattern.matcher(json == null ? "" : json);
		if (!matcher.find()) {
			return "";
		}
		return matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
	}

	/**
	 * The match is case-insensitive, so "success":TRUE counts as true. A quoted "true" does not
	 * match and yields the fallback.
	 */
	private static boolean extractBoolean(String json, String name, boolean fallback) {
		Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(name)
				+ "\\\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(json == null ? "" : json);
		return matcher.find() ? Boolean.parseBoolean(matcher.group(1)) : fallback;
	}

	/**
	 * Takes the text between the array's '[' and the next ']' and collects each quoted string
	 * inside it. Non-string items are ignored, and the LinkedHashSet keeps the first-seen order
	 * while dropping duplicates, so ["admin","vip","admin"] yields admin, vip.
	 */
	private static Set<String> extractArray(String json, String name) {
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		Pattern arrayPattern = Pattern.compile("\\\"" + Pattern.quote(name)
				+ "\\\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL);
		Matcher arrayMatcher = arrayPattern.matcher(json == null ? "" : json);
		if (!arrayMatcher.find()) {
			return result;
		}
		Pattern itemPattern = Pattern.compile("\\\"((?:\\\\.|[^\\\"])*)\\\"");
		Matcher itemMatcher = itemPattern.matcher(arrayMatcher.group(1));
		while (itemMatcher.find()) {
			result.add(itemMatcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
		}
		return result;
	}
}
