/*
 * Fetches the SHOUTcast v1 status page of a stream URL and turns it into a StreamInfo.
 * doInBackground rewrites the URL to /7.html on the same host and port, reads up to 4096 chars
 * with read, and parses them with parse. Any failure returns null and leaves a code in errorCode.
 * onPostExecute then reads that code and the saved url, so both fields carry state from
 * doInBackground to the listener for the same request.
 */
package com.mivorio.dev542547.app943782;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the status of a SHOUTcast v1 stream. execute(streamUrl) fetches /7.html from the stream's
 * host and port, a line like
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 * Every request ends in exactly one {@link LoadListener#onLoaded}, from onPostExecute; a failed
 * one reports {@link LoadListener#onError} first and then onLoaded(null). A cancelled loader
 * reports nothing.
 */
public class ShoutcastInfoLoader extends BackgroundLoader<String, StreamInfo> {

	/** Receives the result of a {@link ShoutcastInfoLoader}, on the main thread. */
	public interface LoadListener {
		/** @param info the stream status, or null when it could not be loaded */
		void onLoaded(StreamInfo info);

		/**
		 * Called before onLoaded(null). errorCode: -1 the page is not a status line, -2 an I/O
		 * error, -3 an HTTP error status.
		 *
		 * @param url the stream URL the loader was given
		 */
		default void onError(String url, int errorCode) {
		}
	}

	private final LoadListener listener;
	/**
	 * Set by doInBackground and read by onPostExecute to name the failed request in onError.
	 */
	private String url;
	/**
	 * Not reset on success; onPostExecute reads it only when the result is null.
	 */
	private int errorCode;

	public ShoutcastInfoLoader(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		url = params[0];
		HttpURLConnection connection = null;
		try {
			// Only the scheme, host and port of the stream count: "http://host:8000/;stream.mp3"
			// gives "http://host:8000/7.html".
			URL stream = new URL(url);
			// A URL without a port gives getPort() -1, which this constructor takes as the
			// scheme's default port.
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) status.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Some servers send their HTML pages only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Only codes of 400 and up count as HTTP errors; anything lower is read and parsed.
			if (connection.getResponseCode() >= 400) {
				errorCode = -3;
				return null;
			}
			StreamInfo info = parse(read(connection));
			if (info == null) errorCode = -1;
			return info;
		} catch (IOException e) {
			errorCode = -2;
			return null;
		} finally {
			// Runs on every path, including the early returns and the IOException branch.
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) listener.onError(url, errorCode);
		listener.onLoaded(info);
	}

	/** Reads at most 4 KB of the page; a status line is far shorter. */
	private static String read(HttpURLConnection connection) throws IOException {
		Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
		try {
			char[] buffer = new char[4096];
			int length = 0;
			int count;
			// The length test comes first, so read is never asked for zero chars; a page longer
			// than 4096 chars is cut off there.
			while (length < buffer.length
					&& (count = reader.read(buffer, length, buffer.length - length)) != -1) {
				length += count;
			}
			return new String(buffer, 0, length);
		} finally {
			reader.close();
		}
	}

	/** The seven fields of a status line, or null when the page is not one. */
	private static StreamInfo parse(String page) {
		// The song title may hold commas, so it is whatever follows the sixth comma.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas after the tags are stripped gives fewer than seven fields:
		// "Welcome" gives one, "3,1,9,32,4,128" gives six.
		if (fields.length < 7) return null;
		int[] values = new int[6];
		try {
			// "3,1,9,32,4,128,Song, Part 2" gives the values 3, 1, 9, 32, 4 and 128 and the title
			// "Song, Part 2". A non-number in any of the first six fields rejects the whole page.
			for (int i = 0; i < 6; i++) values[i] = Integer.parseInt(fields[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamInfo(values[0], values[1], values[2], values[3], values[4], values[5],
				fields[6]);
	}
}
