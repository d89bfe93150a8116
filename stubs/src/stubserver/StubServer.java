// Stand-in for the servers the app talks to (config-host.example over HTTPS, api.comics.example
// and sync.example over HTTP), which can't be had here. It serves them on this machine from a data
// folder; the JVM is pointed at it by -Djdk.net.hosts.file (the names as 127.0.0.1) and
// -Djavax.net.ssl.trustStore (the certificate it makes for config-host.example with keytool).
//
// The data folder holds one folder per host, its files served as they are:
//   config-host.example/assets/images/android/com.lordalia.mangahere.2   the sources config
//   api.comics.example/apiv1/<msid>/...                                  a source's files, such as its catalogue
//   api.comics.example/apiv1/<msid>/<id>/<chapter>/<page files>          a manga's chapters and pages
// and these answers are made from it:
//   /apiv1/<msid>/<id>            {"chapters": [{"id": <chapter address>, "name": ...}], "des": ...}, the
//                                 newest chapter first, des from the source's catalogue (catalogue.json)
//   /apiv1/<msid>/<id>/<chapter>  a JSON list of the chapter's page addresses
//   /apiv1/<msid>/<id>/checksum   the manga's chapter count
//   sync.example/index.php?ctrl=welcome&func=sync&id=<id>   keeps the POSTed form field fa for that id
//   sync.example/index.php?ctrl=welcome&func=getfa&id=<id>  answers what was kept, or nothing
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
	static final String API_HOST = "api.comics.example";
	private static final String PASSWORD = "changeit";

	private final File dataDir;
	private final Map<String, String> kept = new ConcurrentHashMap<String, String>();
	private HttpServer http;
	private HttpsServer https;

	public StubServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Serves HTTP on port 80 and HTTPS on port 443 of 127.0.0.1. */
	public StubServer start() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		http.createContext("/", this);
		http.start();
		https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", this);
		https.start();
		return this;
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
	}

	/** The keystore the JVM trusts; made with keytool when it does not exist yet. */
	private static SSLContext sslContext() throws Exception {
		File store = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-server.p12"));
		if (!store.exists()) {
			store.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", "config-host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=config-host.example", "-ext", "SAN=dns:config-host.example",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + store);
			}
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			if (host.equals("sync.example")) {
				handleSync(exchange);
				return;
			}
			File file = new File(new File(dataDir, host), path).getCanonicalFile();
			if (!file.getPath().startsWith(dataDir.getCanonicalPath() + File.separator) || host.isEmpty()) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else if (file.isFile()) {
				send(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
			} else if (host.equals(API_HOST) && file.getName().equals("checksum") && file.getParentFile().isDirectory()) {
				send(exchange, 200, "text/plain", String.valueOf(chapters(file.getParentFile()).size()).getBytes(StandardCharsets.UTF_8));
			} else if (host.equals(API_HOST) && file.isDirectory() && depth(file) == 3) {
				sendJson(exchange, mangaJson(file, "http://" + API_HOST + path));
			} else if (host.equals(API_HOST) && file.isDirectory() && depth(file) == 4) {
				sendJson(exchange, pagesJson(file, "http://" + API_HOST + path));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	/** Depth below the API host's folder: apiv1 is 1, a source 2, a manga 3, a chapter 4. */
	private int depth(File file) throws IOException {
		String root = new File(dataDir, API_HOST).getCanonicalPath();
		String relative = file.getCanonicalPath().substring(root.length());
		return relative.split("/").length - 1;
	}

	private static List<File> chapters(File mangaDir) {
		List<File> chapters = new ArrayList<File>();
		File[] children = mangaDir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					chapters.add(child);
				}
			}
		}
		// newest, that is the last by name, first
		Collections.sort(chapters, Collections.reverseOrder());
		return chapters;
	}

	private JsonObject mangaJson(File mangaDir, String address) throws IOException {
		JsonArray chapters = new JsonArray();
		for (File chapter : chapters(mangaDir)) {
			JsonObject item = new JsonObject();
			item.addProperty("id", address + "/" + chapter.getName());
			item.addProperty("name", chapter.getName().replace('_', ' '));
			chapters.add(item);
		}
		JsonObject manga = new JsonObject();
		manga.add("chapters", chapters);
		File catalogue = new File(mangaDir.getParentFile(), "catalogue.json");
		if (catalogue.isFile()) {
			try (Reader reader = new InputStreamReader(new FileInputStream(catalogue), StandardCharsets.UTF_8)) {
				for (JsonElement row : new Gson().fromJson(reader, JsonArray.class)) {
					JsonObject object = row.getAsJsonObject();
					if (object.get("id").getAsString().equals(mangaDir.getName()) && object.has("des")) {
						manga.add("des", object.get("des"));
					}
				}
			}
		}
		return manga;
	}

	private static JsonArray pagesJson(File chapterDir, String address) {
		String[] names = chapterDir.list();
		Arrays.sort(names);
		JsonArray pages = new JsonArray();
		for (String name : names) {
			pages.add(address + "/" + name);
		}
		return pages;
	}

	private void handleSync(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String id = query.get("id");
		if ("sync".equals(query.get("func")) && id != null) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String favorites = form(body).get("fa");
			if (favorites != null) {
				kept.put(id, favorites);
			}
			send(exchange, 200, "text/plain", (favorites != null ? "ok" : "no fa").getBytes(StandardCharsets.UTF_8));
		} else if ("getfa".equals(query.get("func")) && id != null) {
			String favorites = kept.get(id);
			send(exchange, 200, "application/json", (favorites == null ? "" : favorites).getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static String contentType(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".png")) {
			return "image/png";
		}
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return "application/json";
	}

	private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
		send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Runs the server on the data folder given, until the process is stopped. */
	public static void main(String[] args) throws Exception {
		new StubServer(new File(args.length > 0 ? args[0] : "stubs/sample-data")).start();
		System.out.println("Stub server up on 127.0.0.1:80 and :443");
	}
}
