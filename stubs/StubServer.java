/*
 * StubServer: a plain local stand-in for the remote radio/audio station the app's screens point
 * at. It is NOT the real station and has nothing of it: it serves the placeholder files of its own
 * folder (audio), a long bounded WAV tone at /stream as a stand-in live stream, and
 * a SHOUTcast v1 style status line of its own listeners at /7.html, on 127.0.0.1 only.
 *
 * Run (JDK 17+ source launcher):  java stubs/StubServer.java [port] [folder]
 * Defaults: port 8089, folder stubs/files/.  E.g. http://127.0.0.1:8089/audio/takbir_url.wav
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

	/**
	 * Length of /stream: 10 minutes of 8 kHz 8-bit mono, sent at real-time pace; and how many may
	 * listen at once.
	 */
	static final int STREAM_SECONDS = 600, RATE = 8000, MAX_LISTENERS = 100;
	/** What /stream is called, in its icy-name header and as the status line's song title. */
	static final String STREAM_NAME = "StubServer stream";

	/** /stream responses open now, the most open at once, and the addresses that opened one. */
	static final AtomicInteger listeners = new AtomicInteger(), peak = new AtomicInteger();
	static final Set<String> clients = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path root = Paths.get(args.length > 1 ? args[1] : "stubs/files").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/7.html", StubServer::status);
		server.createContext("/stream", StubServer::stream);
		server.createContext("/", ex -> file(ex, root));
		server.start();
		System.out.println("StubServer (local stand-in station) on http://127.0.0.1:" + server.getAddress().getPort()
				+ "/ serving " + root);
	}

	/** SHOUTcast v1 /7.html: current,status,peak,max,unique,bitrate,song title. */
	static void status(HttpExchange ex) throws IOException {
		send(ex, 200, "text/html", "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
				+ clients.size() + "," + RATE * 8 / 1000 + "," + STREAM_NAME + "</body></html>");
	}

	/** A bounded "live" stream: a WAV header, then a 440 Hz tone paced at real time. */
	static void stream(HttpExchange ex) throws IOException {
		int dataLength = STREAM_SECONDS * RATE;
		ex.getResponseHeaders().set("Content-Type", "audio/wav");
		ex.getResponseHeaders().set("icy-name", STREAM_NAME);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(200, head ? -1 : 0);
		try (OutputStream out = ex.getResponseBody()) {
			if (head) {
				return;
			}
			clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
			peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
			out.write(wavHeader(dataLength));
			byte[] second = new byte[RATE];
			for (int i = 0; i < RATE; i++) {
				second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE));
			}
			for (int s = 0; s < STREAM_SECONDS; s++) {
				out.write(second);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			if (!head) {
				listeners.decrementAndGet();
			}
		}
	}

	static byte[] wavHeader(int dataLength) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
		return b.array();
	}

	/** Any other path is a file under the folder; 404 when absent or outside it. */
	static void file(HttpExchange ex, Path root) throws IOException {
		Path path = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		if (!path.startsWith(root) || !Files.isRegularFile(path)) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		String name = path.getFileName().toString().toLowerCase();
		String type = name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
		byte[] body = Files.readAllBytes(path);
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(200, head ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) {
				out.write(body);
			}
		}
	}

	static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
