/*
 * Serves a folder over HTTP, with one handler choosing by path among an endless chunked audio loop
 * on /stream, a status line on /7.html, and plain files elsewhere. Open /stream connections are
 * kept in a listener list guarded by the server's monitor, and the status line reads current, peak
 * and unique counts from it. stop() interrupts the pooled request threads, which ends open
 * streams.
 */
package com.mivorio.dev542547.app943782.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not the real service: a small local HTTP server that plays the part of the radio
 * station and the file host the app's remote tracks point at (http://localhost:8000/), so the app
 * can be run and tested without them. JDK only.
 * <ul>
 * <li>{@code /stream}: an endless audio stream, chunked, until the client disconnects. It repeats
 * stream.ogg (audio/ogg) or stream.mp3 (audio/mpeg) from the folder, else silent MP3 frames, at
 * about 64 kbit/s.</li>
 * <li>{@code /7.html}: the SHOUTcast v1 status line
 * {@code <html><body>current,1,peak,32,unique,64,song title</body></html>}, counted from the open
 * /stream connections. The song title is the first line of stream.txt in the folder, else
 * "Stand-in stream".</li>
 * <li>any other path: that file from the folder (404 when absent).</li>
 * </ul>
 * Command line: {@code java com.mivorio.dev542547.app943782.stubs.MediaServer [folder [port]]},
 * folder default stubs/media, port default 8000. Tests: {@link #start}, {@link #stop},
 * {@link #getStreamCount}.
 */
public class MediaServer {
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 64;
	/** Bytes per second of the stream: 64 kbit/s. */
	private static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** The client address of each open /stream connection. */
	private final List<String> listeners = new ArrayList<String>();
	private int peakListeners;

	private MediaServer(File folder, int port) throws IOException {
		this.folder = folder.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/stream")) {
					stream(exchange);
				} else if (path.equals("/7.html")) {
					status(exchange);
				} else {
					file(exchange, path);
				}
			}
		});
		// One thread for each request: a stream holds its thread until the client leaves.
		server.setExecutor(executor);
	}

	/** Serves the folder on the port (0 = any free port) until {@link #stop()}. */
	public static MediaServer start(File folder, int port) throws IOException {
		MediaServer mediaServer = new MediaServer(folder, port);
		mediaServer.server.start();
		return mediaServer;
	}

	/** Closes every connection, open streams included. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The number of open /stream connections. */
	public synchronized int getStreamCount() {
		return listeners.size();
	}

	private void file(HttpExchange exchange, String path) throws IOException {
		File file = new File(folder, path).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
			send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	private void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			// Stream status is always 1 and bitrate always 64 here, whereas a SHOUTcast v1 server
			// reports its source's state and its actual bitrate.
			line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
					+ new HashSet<String>(listeners).size() + "," + BITRATE + "," + songTitle();
		}
		send(exchange, 200, "text/html; charset=utf-8",
				("<html><body>" + line + "</body></html>").getBytes("UTF-8"));
	}

	private String songTitle() throws IOException {
		File file = new File(folder, "stream.txt");
		if (file.isFile()) {
			List<String> lines = Files.readAllLines(file.toPath());
			if (!lines.isEmpty()) return lines.get(0).trim();
		}
		return "Stand-in stream";
	}

	private void stream(HttpExchange exchange) throws IOException {
		byte[] data;
		String type;
		File ogg = new File(folder, "stream.ogg");
		File mp3 = new File(folder, "stream.mp3");
		if (ogg.isFile()) {
			data = Files.readAllBytes(ogg.toPath());
			type = "audio/ogg";
		} else if (mp3.isFile()) {
			data = Files.readAllBytes(mp3.toPath());
			type = "audio/mpeg";
		} else {
			data = silence();
			type = "audio/mpeg";
		}
		// No icy- headers are sent and an Icy-MetaData request is ignored, so no titles are
		// interleaved in the audio, unlike a SHOUTcast server, which inserts metadata blocks when
		// the client asks.
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		// Length 0: chunked, no end.
		exchange.sendResponseHeaders(200, 0);
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		// A tenth of a second of audio at a time, repeating the data from the start.
		int chunk = BYTES_PER_SECOND / 10;
		int position = 0;
		try {
			OutputStream out = exchange.getResponseBody();
			while (true) {
				int length = Math.min(chunk, data.length - position);
				out.write(data, position, length);
				out.flush();
				position = (position + length) % data.length;
				Thread.sleep(length * 1000L / BYTES_PER_SECOND);
			}
		} catch (IOException e) {
			// the client disconnected
		} catch (InterruptedException e) {
			// the server stopped
		} finally {
			synchronized (this) {
				listeners.remove(address);
			}
			exchange.close();
		}
	}

	/**
	 * One second of silent MPEG-1 Layer III frames (64 kbit/s, 44.1 kHz, mono): a frame header
	 * and a body of zeros, which decodes to silence.
	 */
	private static byte[] silence() {
		int frameLength = 144 * 64000 / 44100;
		int frames = 44100 / 1152;
		byte[] data = new byte[frameLength * frames];
		for (int i = 0; i < frames; i++) {
			data[i * frameLength] = (byte) 0xFF;
			data[i * frameLength + 1] = (byte) 0xFB;
			data[i * frameLength + 2] = (byte) 0x50;
			data[i * frameLength + 3] = (byte) 0xC0;
		}
		return data;
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".ogg")) return "audio/ogg";
		if (lower.endsWith(".mp3")) return "audio/mpeg";
		if (lower.endsWith(".xml")) return "application/rss+xml";
		if (lower.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/media");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
		start(folder, port);
		System.out.println("Stand-in media server: " + folder + " on http://localhost:" + port + "/");
	}
}
