/*
 * A plain stand-in of the SDK's operations server, for tests and the example. It is not the real
 * server: it routes by path only (http on 127.0.0.1:80, https on 127.0.0.1:443), computes every
 * answer from the data it is started with, keeps its sign-in codes, states and tokens in memory
 * and records the params of every request it gets.
 */
package cn.m4399.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer implements HttpHandler {
	private static final String FILES_URL = "http://mobi.api.example/files/";
	private static final String PAGES_URL = "https://mobi.sdk-api.example/openapi/";

	private final JSONObject data;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();
	/* Guarded by this: unused sign-in code -> account, state -> {account, code}, uid -> current access token. */
	private final Map<String, JSONObject> codes = new HashMap<String, JSONObject>();
	private final Map<String, Object[]> states = new HashMap<String, Object[]>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private ExecutorService pool;
	private HttpServer http;
	private HttpsServer https;

	private StandInServer(JSONObject data) {
		this.data = data;
	}

	/** Starts listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https). */
	public static StandInServer start(JSONObject data) {
		StandInServer server = new StandInServer(data);
		try {
			server.pool = Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "stand-in-server");
				thread.setDaemon(true);
				return thread;
			});
			server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.http.createContext("/", server);
			server.http.setExecutor(server.pool);
			server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server.https.createContext("/", server);
			server.https.setExecutor(server.pool);
			server.http.start();
			server.https.start();
			return server;
		} catch (Exception e) {
			server.stop();
			throw new IllegalStateException("stand-in server failed to start", e);
		}
	}

	/** Stops both listeners at once and ends the worker threads. */
	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	/** The params (query + form body) of every request to the path so far, oldest first. */
	public List<Map<String, String>> received(String path) {
		synchronized (received) {
			List<Map<String, String>> list = received.get(path);
			return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			byte[] body = readAll(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0 && (type == null || type.toLowerCase(Locale.US).contains("x-www-form-urlencoded"))) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			synchronized (received) {
				List<Map<String, String>> list = received.get(path);
				if (list == null) {
					received.put(path, list = new ArrayList<Map<String, String>>());
				}
				list.add(Collections.unmodifiableMap(params));
			}
			route(exchange, path, params);
		} catch (Exception e) {
			if (exchange.getResponseCode() == -1) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String path, Map<String, String> p) throws Exception {
		if (path.equals("/openapi/oauth.html")) {
			signIn(exchange, p);
		} else if (path.startsWith("/files/")) {
			File file = releaseFile(path.substring("/files/".length()));
			if (file == null) {
				send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".apk")
					? "application/vnd.android.package-archive" : "application/octet-stream");
			exchange.sendResponseHeaders(200, file.length());
			OutputStream out = exchange.getResponseBody();
			Files.copy(file.toPath(), out);
			out.close();
		} else if (path.matches("/openapi/page-[^/]*\\.html|/forums-mtag-[^/]*\\.html")) {
			String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".html".length());
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(name)
					+ "</title></head><body><h1>" + escape(name) + "</h1><p>" + escape(p.toString())
					+ "</p></body></html>";
			send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		} else {
			JSONObject answer = api(path, p);
			if (answer == null) {
				send(exchange, 404, "text/plain", "unknown path".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/* The JSON answer of an API path, or null for an unknown path. */
	private JSONObject api(String path, Map<String, String> p) throws Exception {
		if (path.equals("/openapi/collect.html")) {
			return new JSONObject().put("code", 100).put("message", "ok");
		} else if (path.equals("/openapi/config.html")) {
			JSONObject game = game(p.get("gamekey"));
			return game == null ? refusal(404, "unknown game") : success(game.optJSONObject("config"));
		} else if (path.equals("/openapi/check-upgrade.html")) {
			return checkUpgrade(p);
		}
		synchronized (this) {
			if (path.equals("/openapi/oauth-AccessToken.html")) {
				JSONObject account = p.get("code") == null ? null : codes.remove(p.get("code"));
				if (account == null) {
					return refusal(401, "unknown or used code");
				}
				String state = newId();
				states.put(state, new Object[] {account, p.get("code")});
				return success(user(state));
			}
			Object[] session = p.get("state") == null ? null : states.get(p.get("state"));
			if (path.equals("/openapi/oauth-AutoLogin.html")) {
				return session == null ? refusal(401, "unknown state") : success(user(p.get("state")));
			} else if (path.equals("/openapi/pay.html")) {
				return session == null ? refusal(401, "unknown state") : success(new JSONObject().put("token", newId()));
			} else if (path.equals("/openapi/oauth-ChangePassword.html") || path.equals("/openapi/oauth-BindPhone.html")) {
				if (session == null) {
					return refusal(401, "unknown state");
				}
				String page = path.endsWith("ChangePassword.html") ? "page-ChangePassword.html" : "page-BindPhone.html";
				String uid = ((JSONObject) session[0]).optString("uid");
				return new JSONObject().put("code", "100").put("result", PAGES_URL + page + "?uid=" + uid);
			} else if (path.equals("/openapi/youbi-Balance.html")) {
				String uid = p.get("uid");
				String token = uid == null ? null : tokens.get(uid);
				if (token == null || !token.equals(p.get("access_token"))) {
					return refusal(401, "invalid access token");
				}
				double balance = account("uid", uid).optDouble("balance", 0);
				return success(new JSONObject().put("balance", String.format(Locale.US, "%.2f", balance)));
			}
		}
		return null;
	}

	/* USER for a state, with a new access token that replaces the account's previous one. Holds this. */
	private JSONObject user(String state) throws JSONException {
		Object[] session = states.get(state);
		JSONObject a = (JSONObject) session[0];
		String token = newId();
		tokens.put(a.optString("uid"), token);
		return new JSONObject().put("state", state).put("code", session[1])
				.put("username", a.optString("username")).put("nick", a.optString("nick"))
				.put("uid", a.optString("uid")).put("bindedphone", a.optString("bindedphone"))
				.put("avatar_middle", a.optString("avatar_middle")).put("access_token", token)
				.put("account_type", a.optString("account_type"));
	}

	private void signIn(HttpExchange exchange, Map<String, String> p) throws IOException {
		String redirect = p.get("redirect_uri");
		if ("GET".equals(exchange.getRequestMethod())) {
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
					+ "<form method=\"post\" action=\"/openapi/oauth.html\">"
					+ "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">"
					+ "<input type=\"hidden\" name=\"gamekey\" value=\"" + escape(p.get("gamekey")) + "\">"
					+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect) + "\">"
					+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>";
			send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (redirect == null || redirect.isEmpty()) {
			send(exchange, 400, "text/plain", "no redirect_uri".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject account = account("username", p.get("username"));
		String query;
		if (account != null && p.get("password") != null && p.get("password").equals(account.optString("password"))) {
			String code = newId();
			synchronized (this) {
				codes.put(code, account);
			}
			query = "code=" + code;
		} else {
			query = "error=access_denied";
		}
		exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + query);
		exchange.sendResponseHeaders(302, -1);
	}

	private JSONObject checkUpgrade(Map<String, String> p) throws Exception {
		JSONObject game;
		int current;
		try {
			game = game(new JSONObject(p.get("device")).optString("GAME_KEY"));
			current = Integer.parseInt(p.get("versioncode").trim());
		} catch (Exception e) {
			return refusal(400, "bad device or versioncode");
		}
		if (game == null) {
			return refusal(404, "unknown game");
		}
		JSONObject newest = null;
		JSONArray releases = game.optJSONArray("releases");
		for (int i = 0; releases != null && i < releases.length(); i++) {
			JSONObject r = releases.getJSONObject(i);
			if (r.optInt("versioncode") > current && (newest == null || r.optInt("versioncode") > newest.optInt("versioncode"))) {
				newest = r;
			}
		}
		if (newest == null) {
			return refusal(101, "no update");
		}
		File apk = new File(newest.getString("apk"));
		JSONObject result = new JSONObject().put("version", newest.optString("version"))
				.put("versioncode", newest.optInt("versioncode")).put("md5_file", md5(apk))
				.put("dateline", newest.optInt("dateline")).put("size", megabytes(apk)).put("size_byte", apk.length())
				.put("downurl", FILES_URL + apk.getName()).put("update_info", newest.optString("update_info"))
				.put("is_compel", newest.optInt("is_compel"));
		String from = newest.optString("patch_from_md5");
		if (newest.optString("patch").length() > 0 && from.length() > 0 && from.equalsIgnoreCase(p.get("md5File"))) {
			File patch = new File(newest.getString("patch"));
			result.put("patch", FILES_URL + patch.getName()).put("patchSize", megabytes(patch)).put("patchMd5", md5(patch));
		}
		return success(result);
	}

	/* The apk or patch file of any release with that file name, when it exists. */
	private File releaseFile(String name) {
		JSONArray games = data.optJSONArray("games");
		for (int i = 0; games != null && i < games.length(); i++) {
			JSONArray releases = games.optJSONObject(i).optJSONArray("releases");
			for (int j = 0; releases != null && j < releases.length(); j++) {
				for (String key : new String[] {"apk", "patch"}) {
					String value = releases.optJSONObject(j).optString(key);
					File file = new File(value);
					if (value.length() > 0 && file.getName().equals(name) && file.isFile()) {
						return file;
					}
				}
			}
		}
		return null;
	}

	private JSONObject game(String gamekey) {
		JSONArray games = data.optJSONArray("games");
		for (int i = 0; gamekey != null && games != null && i < games.length(); i++) {
			if (gamekey.equals(games.optJSONObject(i).optString("gamekey"))) {
				return games.optJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject account(String key, String value) {
		JSONArray accounts = data.optJSONArray("accounts");
		for (int i = 0; value != null && accounts != null && i < accounts.length(); i++) {
			if (value.equals(accounts.optJSONObject(i).optString(key))) {
				return accounts.optJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject success(Object result) throws JSONException {
		return new JSONObject().put("code", 100).put("result", result == null ? new JSONObject() : result);
	}

	private static JSONObject refusal(int code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	private String newId() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return hex(bytes);
	}

	private static String md5(File file) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
	}

	private static String megabytes(File file) {
		return String.format(Locale.US, "%.2f", file.length() / 1048576.0);
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (!key.isEmpty()) {
				into.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/* Reads to the end of the stream, so chunked bodies and bodies without Content-Length work too. */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
