package com.lordalia.mangahere;

import static org.junit.Assert.fail;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * Makes a small data folder for the server stand-in and runs it, as a rule for the length of a
 * test: two sources, a catalogue of three manga for source 1, and manga 10 with two chapters of
 * three pages. Each test also gets a database of its own.
 */
public class TestServer extends ExternalResource {
	/**
	 * Files sit under the data folder at host/path, matching the URLs in the data: API +
	 * "1/catalogue.json" is written at api.comics.example/apiv1/1/catalogue.json.
	 */
	public static final String SOURCES = "config-host.example/assets/images/android/com.lordalia.mangahere.2";
	public static final String API = "http://api.comics.example/apiv1/";

	public final File dir;
	private StubServer server;

	public TestServer() {
		try {
			dir = Files.createTempDirectory("stub-data").toFile();
			resetDatabase();
			writeData();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void writeData() throws IOException {
		write(SOURCES, "[{\"id\":1,\"name\":\"Alpha\",\"url\":\"" + API + "1/catalogue.json\",\"version\":1,"
				+ "\"cats\":\"Action,Comedy,Drama\"},"
				+ "{\"id\":2,\"name\":\"Beta\",\"url\":\"" + API + "2/catalogue.json\",\"version\":1,\"cats\":\"Sports\"}]");
		write("api.comics.example/apiv1/1/catalogue.json", "["
				+ "{\"name\":\"Sky Pirates\",\"id\":10,\"author\":\"Ana Lima\",\"categories\":\",0,2,\","
				+ "\"image\":\"" + API + "1/10/cover.png\",\"des\":\"Airship crew.\",\"status\":0,\"rank\":2},"
				+ "{\"name\":\"Café Duel\",\"id\":11,\"author\":\"Jon Park\",\"categories\":\",1,\","
				+ "\"image\":\"" + API + "1/11/cover.png\",\"des\":\"Two cooks.\",\"status\":1,\"rank\":1},"
				+ "{\"name\":\"Bold Hearts\",\"id\":12,\"author\":\"Mei Sato\",\"categories\":\",2,\","
				+ "\"image\":\"" + API + "1/12/cover.png\",\"des\":\"Drama club.\",\"status\":0,\"rank\":3}]");
		page("api.comics.example/apiv1/1/10/cover.png", 40, 60);
		for (int chapter = 1; chapter <= 2; chapter++) {
			for (int p = 1; p <= 3; p++) {
				// Page files are 001.png to 003.png; the fixed "00" prefix gives three digits only
				// while p stays below 10.
				page("api.comics.example/apiv1/1/10/Chapter_" + chapter + "/00" + p + ".png", 60, 80);
			}
		}
	}

	public void write(String path, String text) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public void page(String path, int width, int height) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	public TestServer start() throws Exception {
		server = new StubServer(dir).start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	@Override
	protected void before() throws Exception {
		start();
	}

	@Override
	protected void after() {
		stop();
		com.obdarix.manga.async.FileCache.deleteRecursively(dir, true);
	}

	/**
	 * Forgets the database helper that OrmLite keeps for the process, so a test opens its own
	 * database: an adapter holding the helper keeps it past the test that made it.
	 */
	public static void resetDatabase() throws Exception {
		// Reads private static fields of OpenHelperManager by name, so a rename in OrmLite makes
		// this throw NoSuchFieldException. The null target of set is right only because the fields
		// are static.
		java.lang.reflect.Field helper = com.j256.ormlite.android.apptools.OpenHelperManager.class.getDeclaredField("helper");
		java.lang.reflect.Field count = com.j256.ormlite.android.apptools.OpenHelperManager.class.getDeclaredField("instanceCount");
		helper.setAccessible(true);
		count.setAccessible(true);
		helper.set(null, null);
		count.set(null, 0);
	}

	/**
	 * A server of one answer on a port of its own, for what the stand-in never does: an answer
	 * held back until the test lets it go, a body cut short of the length it promised, or an error
	 * status. Its address uses the API host's name, which the hosts file points at this machine.
	 */
	static class OneAnswer extends Thread implements AutoCloseable {
		final java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1);
		final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
		private final java.net.ServerSocket socket;
		private final String status;
		private final byte[] body;
		private final int promised;

		OneAnswer(int port, String status, byte[] body, int promised) throws IOException {
			socket = new java.net.ServerSocket();
			// This must be set before bind so that a port still in TIME_WAIT from an earlier test
			// can be bound again.
			socket.setReuseAddress(true);
			socket.bind(new java.net.InetSocketAddress("127.0.0.1", port));
			this.status = status;
			this.body = body;
			this.promised = promised;
			// The fields are set before start, so the thread sees them. The socket already
			// listens, so a test may connect as soon as the constructor returns.
			start();
		}

		String url(String path) {
			return "http://api.comics.example:" + socket.getLocalPort() + path;
		}

		@Override
		public void run() {
			try (java.net.Socket client = socket.accept()) {
				java.io.InputStream in = client.getInputStream();
				int length = 0;
				boolean expectContinue = false;
				for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
					String lower = line.toLowerCase();
					if (lower.startsWith("content-length:")) {
						// 15 is the length of "content-length:". A value that is not a number
						// throws, and the thread then ends without answering.
						length = Integer.parseInt(lower.substring(15).trim());
					}
					expectContinue |= lower.startsWith("expect:");
				}
				// With an Expect header the client may hold the body back for a 100 Continue that
				// never comes, so reading it here could block.
				if (!expectContinue) {
					in.readNBytes(length);
				}
				asked.countDown();
				release.await();
				java.io.OutputStream out = client.getOutputStream();
				// The header carries the promised length, not body.length, so a shorter body gives
				// a reply cut short.
				out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + promised + "\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
			} catch (Exception e) {
				// the test's own assertions tell what went wrong
			}
		}

		private static String readLine(java.io.InputStream in) throws IOException {
			StringBuilder line = new StringBuilder();
			for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
				if (c != '\r') {
					line.append((char) c);
				}
			}
			return line.toString();
		}

		@Override
		public void close() throws Exception {
			// Counting down first frees a run held in release.await. Closing the socket makes a
			// waiting accept throw, and join waits at most 5 s.
			release.countDown();
			socket.close();
			join(5000);
		}
	}

	/** Runs the main looper until the condition holds, letting background threads finish. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Advances the main looper by 16 ms so that posted work now due runs, then sleeps so
			// background threads can get on.
			ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
