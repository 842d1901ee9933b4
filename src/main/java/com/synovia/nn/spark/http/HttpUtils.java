package com.synovia.nn.spark.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * Talks to the parameter server: beans travel Java-serialized in the bodies of POST requests.
 */
public class HttpUtils {

	/**
	 * Posts the request bean to the url and gives the bean of the answer. An error answer throws an
	 * IOException with the server's message.
	 */
	public static Object sendRequest(String url, Serializable requestBean, Logger log) throws IOException {
		log.debug("Sending " + requestBean.getClass().getSimpleName() + " to " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
			out.writeObject(requestBean);
			out.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				String message = "";
				InputStream err = conn.getErrorStream();
				if (err != null) {
					message = new String(err.readAllBytes(), StandardCharsets.UTF_8);
					err.close();
				}
				throw new IOException(String.format("Parameter server answered %d to %s: %s",
						code, requestBean.getClass().getSimpleName(), message));
			}
			ObjectInputStream in = new ObjectInputStream(conn.getInputStream());
			try {
				return in.readObject();
			} catch (ClassNotFoundException ex) {
				throw new IOException(ex);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
