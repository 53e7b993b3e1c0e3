/*
 * Each test drives a task through run(), which executes it, waits for its background work, then
 * idles the Robolectric main looper so the callback appends to the shared results list that the
 * test then checks. The stream tests query a JDK HttpServer on a random loopback port, started
 * before and stopped after each test, whose /7.html handler replies with whatever code and body
 * the test set. The tag tests skip the network and register canned metadata with
 * ShadowMediaMetadataRetriever, keyed by data source.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The three track-info fetches, run as a screen runs them: execute, then the callback on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	private HttpServer server;
	private String stream;
	/**
	 * Volatile because the server's handler thread reads code and body, while the test thread
	 * writes them before each run.
	 */
	private volatile int code = 200;
	private volatile String body;
	/**
	 * Callbacks fire only while run() idles the main looper, so results is filled on the test
	 * thread in arrival order.
	 */
	private final List<Object> results = new ArrayList<>();

	private final MetadataTask.DownloadCallback streamCallback = new MetadataTask.DownloadCallback() {
		@Override
		public void onDownloadComplete(ShoutcastInfo info) {
			results.add(info);
		}

		@Override
		public void onDownloadError(String url, int errorCode) {
			// An error adds two entries, url then code, so an error followed by a null completion
			// reads as [url, code, null].
			results.add(url);
			results.add(errorCode);
		}
	};

	private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			results.add(info);
		}
	};

	@Before
	public void serve() throws Exception {
		// A SHOUTcast v1 server answers /7.html at the stream's host and port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Only /7.html has a handler, so the /live path matters only as the URL the tasks are
		// given and echo back in errors.
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Runs the task as a screen does and lets onPostExecute run on the main looper. */
	@SafeVarargs
	private final <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
		task.execute(params);
		// get blocks until the background work ends, or throws after 20 s, but onPostExecute stays
		// queued until the looper is idled on the next line.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusLineGivesSongTitleAndListeners() throws Exception {
		// Maps in order to current 12, status 1, peak 40, max 100, unique 9 and bitrate 128, and
		// everything after the sixth comma, commas included, becomes the title.
		body = "<html><body>12,1,40,100,9,128,Takbir, live</body></html>";
		run(new MetadataTask(streamCallback), stream);

		assertEquals(1, results.size());
		ShoutcastInfo info = (ShoutcastInfo) results.get(0);
		assertEquals("Takbir, live", info.getSongTitle());
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
	}

	@Test
	public void streamErrorsGiveCodeAndUrlThenNull() throws Exception {
		body = "<html><body>Not a status line</body></html>";
		run(new MetadataTask(streamCallback), stream);
		assertEquals(Arrays.asList(stream, MetadataTask.ERROR_PARSE, null), results);

		results.clear();
		// The same unparsable body with status 404 gives ERROR_BAD_RESPONSE instead of
		// ERROR_PARSE.
		code = 404;
		run(new MetadataTask(streamCallback), stream);
		assertEquals(Arrays.asList(stream, MetadataTask.ERROR_BAD_RESPONSE, null), results);

		results.clear();
		int closedPort;
		// Binding to port 0 and closing at once leaves a port that is very likely unused, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		String refused = "http://127.0.0.1:" + closedPort + "/live";
		run(new MetadataTask(streamCallback), refused);
		assertEquals(Arrays.asList(refused, MetadataTask.ERROR_NETWORK, null), results);
	}

	@Test
	public void assetTags() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		// The shadow finds metadata only if the task uses the same descriptor, offset 0 and length
		// 64, so the 64 zero bytes are never decoded.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idul Fitri");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		run(new AssetInfoTask(tagCallback), afd);

		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Choir", info.artist);
		assertEquals("Idul Fitri", info.album);
		assertEquals("2024", info.year);
		// The task must close the descriptor it was given.
		assertFalse("descriptor closed", afd.getFileDescriptor().valid());
	}

	@Test
	public void urlTagsAndUnreadableUrl() throws Exception {
		String url = stream + ".mp3";
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
		run(new UrlInfoTask(tagCallback), url);

		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Imam", info.artist);
		// Album was never registered, and the task reports it as an empty string, not null.
		assertEquals("", info.album);
		assertEquals("2023", info.year);

		// setDataSource on "bad" now throws, and the task delivers null, at index 1 because
		// results was not cleared.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("bad", new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		run(new UrlInfoTask(tagCallback), "bad");
		assertNull(results.get(1));
	}
}
