/*
 * Serves two zips from a local HTTP server and has the PackageDownloader plugin download each in
 * turn, checking the files under curr-package in external storage after each call. The second
 * package must replace the first, not merge with it, and a malformed URL must answer the plugin's
 * error.
 */
package mobi.lordarel.plugins;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mobi.lordarel.pushNotification.Host;
import mobi.lordarel.worldster.recyclingPerks.LordaRel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PackageDownloaderTest {

	/** A zip of the given entries: a name ending in / is a folder, else a file holding its own name. */
	private static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/")) {
				zip.write(name.getBytes());
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** The files in the package folder, each with what it holds. */
	private static Map<String, String> currentPackage() throws Exception {
		// Only regular files are listed, so folders never show. Keys are paths relative to the
		// package folder, sorted for a stable toString; the merge function is never reached, since
		// paths are unique.
		Path dir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/mobi.my-waste.main.pack/curr-package").toPath();
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).collect(Collectors.toMap(
					file -> dir.relativize(file).toString(), file -> new String(readAll(file)), (a, b) -> a, TreeMap::new));
		}
	}

	/**
	 * Files.readAllBytes throws a checked IOException, which a toMap lambda cannot throw, so it is
	 * rethrown unchecked.
	 */
	private static byte[] readAll(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void downloadsAndUnpacksEachPackageInPlaceOfThePrevious() throws Exception {
		Map<String, byte[]> served = new TreeMap<>();
		// js/app.js comes without a js/ entry, so this also checks that missing parent folders are
		// made.
		served.put("/one.zip", zip("index.html", "img/", "img/bin.png", "js/app.js"));
		served.put("/two.zip", zip("index.html", "css/", "css/site.css"));
		// Port 0 lets the system pick a free port, which is read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// The body length is sent as a fixed Content-Length before the bytes are written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		ActivityController<LordaRel> controller = Host.start();
		try {
			String base = "[\"http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("OK: OK", Host.exec("PackageDownloader", "download", base + "/one.zip\"]"));
			assertEquals("{img/bin.png=img/bin.png, index.html=index.html, js/app.js=js/app.js}",
					currentPackage().toString());

			assertEquals("OK: OK", Host.exec("PackageDownloader", "download", base + "/two.zip\"]"));
			// img and js are gone, so the old package was removed, not merged.
			assertEquals("{css/site.css=css/site.css, index.html=index.html}", currentPackage().toString());

			assertEquals("ERROR: Error in PackageDownloader Plugin",
					Host.exec("PackageDownloader", "download", "[\"not a url\"]"));
		} finally {
			// Runs even when an assertion fails, so the activity ends and the port is freed.
			controller.destroy();
			server.stop(0);
		}
	}
}
