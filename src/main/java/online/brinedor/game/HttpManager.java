/*
 * Fetches URLs over HTTP with HttpURLConnection, either as a UTF-8 string or streamed into a local
 * file. Both methods catch every exception instead of throwing, so callers learn of failure only
 * from the return value.
 */
package online.brinedor.game;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpManager {
	/**
	 * Reads the body in 1024-char chunks into a StringWriter; any exception ends reading and the
	 * text gathered so far is returned, so a failed request gives an empty or partial string.
	 */
	static public String requestUrl(String url) {
		StringWriter result = new StringWriter();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				Reader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"), 1024);
				char[] buffer = new char[1024];
				int read;
				while ((read = reader.read(buffer)) != -1) {
					result.write(buffer, 0, read);
				}
			} finally {
				// Runs even when reading throws, releasing the connection before the exception
				// reaches the outer catch.
				connection.disconnect();
			}
		} catch(Exception e){}
		return result.toString();
	}

	/**
	 * Streams the response bytes into the file at path in 1024-byte chunks, returning false if
	 * opening, reading or writing throws.
	 */
	public static boolean urlToFile(String url, String path) {
		boolean success = true;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			OutputStream output = new FileOutputStream(new File(path));
			try {
				byte data[] = new byte[1024];
				int count;

				InputStream input = new BufferedInputStream(connection.getInputStream());

				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
			} finally {
				connection.disconnect();
				output.close();
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
}
