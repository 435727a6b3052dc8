/*
 * Performs a blocking HTTP GET. download checks the status and Content-Type and passes the
 * announced length to the callback. copy then streams the body into the file in 8192-byte reads,
 * asking the callback after each chunk for its chunk size and whether to stop.
 */
package com.mivorio.dev542547.app943782;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET, reporting progress to a Callback.
 */
public class UrlDownloader {

	public interface Callback {
		/** Bytes to receive between two progress reports. Read after setTotalBytes. */
		int getChunkThreshold();

		/** The length the server announced, or 0 when unknown. */
		void setTotalBytes(long bytes);

		/** Returning true stops the download. */
		boolean publishProgress(long progressBytes);
	}

	/**
	 * An error status or an unacceptable Content-Type (its media type, without parameters) throws
	 * an IOException that says why, before anything is written. Progress is reported every chunk
	 * and once more at the end. A failed or stopped download leaves no file behind.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
		// A malformed URI throws MalformedURLException, which is an IOException, before any
		// connection or file exists.
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if (acceptHeader != null && acceptHeader.length() > 0) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		try {
			int status = connection.getResponseCode();
			// Any status outside 2xx fails, including a redirect that was not followed. The
			// message is "HTTP ", the code, the server's reason phrase, ": " and the URI.
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// "text/html; charset=UTF-8" becomes "text/html", which is then compared without
				// regard to case.
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
					}
				}
			}
			// getContentLength is -1 when the length is unknown or beyond int range, and that is
			// mapped to 0.
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			copy(connection.getInputStream(), toFile, callback);
		} finally {
			connection.disconnect();
		}
	}

	private static void copy(InputStream in, File toFile, Callback callback) throws IOException {
		OutputStream out = new FileOutputStream(toFile);
		// Stays false after an exception or a stop, which makes the finally block delete the file.
		boolean complete = false;
		try {
			byte[] buffer = new byte[8192];
			long bytes = 0;
			long reported = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				bytes += count;
				// With a threshold of 65536 and full 8192-byte reads, reports come at 65536,
				// 131072 and so on. A threshold of 0 or less reports after every read.
				if (bytes - reported >= callback.getChunkThreshold()) {
					reported = bytes;
					if (callback.publishProgress(bytes)) {
						return;
					}
				}
			}
			// Reports the bytes received since the last report. An empty body sends no report and
			// leaves an empty file.
			if (bytes > reported && callback.publishProgress(bytes)) {
				return;
			}
			complete = true;
		} finally {
			in.close();
			out.close();
			if (!complete) {
				toFile.delete();
			}
		}
	}
}
