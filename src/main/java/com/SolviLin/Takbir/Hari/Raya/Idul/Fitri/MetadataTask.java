/*
 * Runs on a TrackInfoTask worker: doInBackground derives the status-page URL, reads the whole body
 * and hands it to ShoutcastInfo.parse, recording any failure code in a field, and onPostExecute
 * reports through the callback.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 status page (scheme://host:port/7.html) and parses it.
 * On failure the callback gets onDownloadError(url, code) and then onDownloadComplete(null).
 */
public class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

	public static final int ERROR_BAD_RESPONSE = -1, ERROR_NETWORK = -2, ERROR_PARSE = -3;

	public interface DownloadCallback {
		void onDownloadComplete(ShoutcastInfo info);

		void onDownloadError(String url, int errorCode);
	}

	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0 Mobile Safari/537.36";

	private final DownloadCallback callback;
	private String url;
	private int errorCode;

	public MetadataTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params) {
		url = params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200 gives ERROR_BAD_RESPONSE without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_BAD_RESPONSE;
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// A null result from parse is reported as ERROR_PARSE.
			ShoutcastInfo info = ShoutcastInfo.parse(out.toString("UTF-8"));
			if (info == null) {
				errorCode = ERROR_PARSE;
			}
			return info;
		} catch (IOException e) {
			errorCode = ERROR_NETWORK;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			callback.onDownloadError(url, errorCode);
		}
		// onDownloadComplete runs on success and failure alike, so work that must always happen
		// belongs there.
		callback.onDownloadComplete(info);
	}
}
