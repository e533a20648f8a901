package com.pv.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpUtils {

	private static final String LOG_TAG = "HttpUtils";

	private static DefaultHttpClient client = null;

	/**
	 * Returns the body only on 200. Other status codes and socket timeouts give null, and other IO
	 * failures propagate.
	 */
	private static String sendGetRequest(String url) throws IOException {
		String responseString = null;

		Log.d(LOG_TAG, "sendHttpRequest = " + url);
		HttpGet get = new HttpGet(url);
		// A new client on every call, with 2000 ms connect and read timeouts, separate from the
		// shared HEAD client.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response;

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used. 
		int timeoutConnection = 2000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 2000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		client.setParams(httpParameters);

		try {
			response = client.execute(get);
		} catch (SocketTimeoutException e) {
			Log.d(LOG_TAG, "Socket Timeout " + e.toString());
			response = null;
		}
		if (response != null) {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Pull content stream from response
				InputStream inputStream = response.getEntity().getContent();

				responseString = readStream(inputStream);

				inputStream.close(); // Is this needed if we call response.getEntity().consumeContent() ?
				response.getEntity().consumeContent();

			} else {
				Log.d(LOG_TAG, "Server Returns Error Response" +
						response.getStatusLine().getStatusCode());
			}
		} else {
			Log.d(LOG_TAG, "Server response is null");
		}
		Log.d(LOG_TAG, "HTTP Response = " + responseString);
		return responseString;
	}

	/**
	 * Send a HTTP HEAD request to check if a given header has an expected value.
	 * @param url - URL for HEAD request.
	 * @param headerName - Expected header name.
	 * @param headerValue - Expected header value.
	 * @return true if expected value found, false otherwise.
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static boolean hasHeaderValue(String url, String headerName, String headerValue)
			throws ClientProtocolException, IOException {
		boolean found = false;
		if (url == null || headerName == null || headerValue == null) {
			throw new IllegalArgumentException("URI, header name and header value can't be null.");
		}
		Log.v(LOG_TAG, "Checking " + url + " header \"" + headerName + "\"for value \""
				+ headerValue + "\".");
		HttpHead head = new HttpHead(url);

		DefaultHttpClient client;

		// The check-then-set is not synchronized, so two threads racing here can each build a
		// client. The lock below covers only execute.
		if (HttpUtils.client == null) {
			client = new DefaultHttpClient();

			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 1000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection);
			client.setParams(httpParams);
			HttpUtils.client = client;
		} else {
			client =  HttpUtils.client;
		}
		HttpResponse response;
		// Requests on the shared client are serialized
		synchronized (client) {
			response = client.execute(head);
		}
		if (response != null) {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Tries every value of the header and stops at the first exact, case-sensitive
				// match.
				Header[] headers = response.getHeaders(headerName);
				if (headers != null) {

					for (Header header : headers) {
						Log.i(LOG_TAG, "Header \"" + headerName
								+ "\" found for " + url
								+ ". Value=\"" + header.getValue() + "\".");
						found = header.getValue().equals(headerValue);
						Log.i(LOG_TAG, "Header \"" + headerName + "\" value was "
								+ (found ? "matched." : "not matched."));
						if (found) {
							break;
						}
					}

				} else {
					Log.e(LOG_TAG, "Header for " + url + " did not contain \""
							+ headerName + "\".");
				}
			} else {
				Log.e(LOG_TAG, "Header request for " + url
						+ " returned error "
						+ response.getStatusLine().getStatusCode() + ".");
			}
		} else {
			Log.d(LOG_TAG, "Header request for " + url + " returned null.");
		}
		return found;
	}

	/** 
	 * Send a request to specific URL and return a response. 
	 * @param url - URL string
	 * @return Server response
	 */
	public static String sendRequestWithRetry(String url) {
		// Number of retries
		final int MAX_RETRIES = 0;

		int retryCounter = 0;
		String responseString = null;

		while (responseString == null && retryCounter <= MAX_RETRIES) {
			retryCounter++;
			try {
				responseString = HttpUtils.sendGetRequest(url);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to send Rpc request. " + e.toString());
				try {
					// Pauses before a retry. Being interrupted ends the retries and returns
					// whatever has been read, usually null.
					Thread.sleep(100);
				} catch (InterruptedException ignored) {
					break;
				}
			}
		}
		return responseString;
	}

	/** 
	 * Converts InputStream To String. 
	 * @param inputStream
	 * @return String read from InputStream or null if unable to build a String.
	 */
	private static String readStream(InputStream inputStream) {
		String result = null;
		try{
			BufferedReader reader =
					new BufferedReader(new InputStreamReader(inputStream), 4096);
			StringBuilder sb = new StringBuilder();

			String line;
			// readLine strips the line terminators, so the result joins the lines with nothing
			// between them.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			inputStream.close();
			result = sb.toString();
		}
		catch(IOException e){
			Log.e(LOG_TAG, "Error converting InputStream to String.");
		}
		return result;
	}

}
