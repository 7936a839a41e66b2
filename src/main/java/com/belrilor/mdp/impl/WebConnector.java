/*
 * Opens HTTP connections with HttpURLConnection and returns the response body stream, or null when
 * the request fails or the status is 300 or above. The get and post helpers all go through open
 * with a combined flag value; open writes a byte array body for POST, while the second post
 * overload streams its body from an InputStream. Failures are logged, not thrown, so callers must
 * check for null.
 */
package com.belrilor.mdp.impl;

import android.util.Log;

import com.belrilor.mdp.art.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * WebConnector
 */
public class WebConnector {

	public static final String LOG_TAG = "WebConnector";

	/**
	 * Request kinds sit in the low two bits and option flags in the high bits, so they can be ORed
	 * into one int.
	 */
	public static final int GET = 0x0001; // http get
	public static final int POST = 0x0002; // http post

	public static final int USE_CHUNKING = 0x1000; // use chunked encoding when sending
	public static final int INCLUDE_USB = 0x2000;

	/**
	 * open takes the request kind with this mask, e.g. POST | USE_CHUNKING | INCLUDE_USB is
	 * 0x3002, and 0x3002 & 0x0003 gives 0x0002, POST.
	 */
	private static int TYPE_MASK = 0x0003;
	private static int OPTION_MASK = 0xFFFFF000;

	public static InputStream get(String url) throws IOException {
		return open((GET | USE_CHUNKING | INCLUDE_USB), url, null, null);
	}

	public static InputStream get(String url, Hashtable headers) throws IOException {
		return open((GET | USE_CHUNKING | INCLUDE_USB), url, null, headers);
	}

	public static InputStream post(String url, byte[] data) throws IOException {
		return open((POST | USE_CHUNKING | INCLUDE_USB), url, data, null);
	}

	public static InputStream postXml(String url, byte[] data) throws IOException {
		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "text/xml");
		return open((POST | USE_CHUNKING | INCLUDE_USB), url, data, headers);
	}

	public static InputStream post(String url, byte[] data, Hashtable headers) throws IOException {
		return open((POST | USE_CHUNKING | INCLUDE_USB), url, data, headers);
	}

	public static InputStream open(int type, String urlString, byte[] data, Hashtable headers) throws IOException {

		InputStream is = null;

		OutputStream os = null;

		try {

			URL url = new URL(urlString);

			HttpURLConnection uc = 

			(HttpURLConnection) url.openConnection();

			// Request properties are set before the body is written or the response read, since
			// HttpURLConnection rejects them once connected.
			if (headers != null) {

				Enumeration headersKeysEnumeration = headers.keys();

				while(headersKeysEnumeration.hasMoreElements()) {

					String key = (String)headersKeysEnumeration.nextElement();

					uc.setRequestProperty(key, (String)headers.get(key));

				}

			}

			if (uc != null) {

				// A body is sent only for POST with non-null data; without data, output is never
				// enabled and the connection's default method is used.
				if (((TYPE_MASK & type) == POST) && (data != null)) {

					uc.setDoOutput(true);

					os = uc.getOutputStream();

					os.write(data);

					os.close();

					// Nulling the closed stream keeps the catch block from closing it again.
					os = null;

				}

			   

				is = uc.getInputStream();

				// A status of 300 or more closes the body and returns null.
				if(uc.getResponseCode()>=300){

					is.close();
					is = null;

				}

			}

		} catch (Exception e) {

			// Every exception, including a malformed URL, ends here: it is logged, any open output
			// is closed, and null is returned instead of throwing.
			Log.w(LOG_TAG,e);

			if (os != null) {

				try {

					os.close(); 

				} catch (Exception e1) {
					// no-op

				}

			}

		}

		return is;

		

	}
	
	public static InputStream post( String urlString , Hashtable headers, InputStream sendIs) throws IOException {
		
		InputStream receiveIs = null;
		OutputStream os = null;
		HttpURLConnection uc = null;

		try {
			URL url = new URL(urlString);
			uc = (HttpURLConnection)url.openConnection();

			// headers must not be null; a null table throws here and the method returns null
			// through the catch block.
			Enumeration headersKeysEnumeration = headers.keys();
			
			while(headersKeysEnumeration.hasMoreElements()) {
				String key = (String)headersKeysEnumeration.nextElement();
				uc.setRequestProperty(key, (String)headers.get(key));
			}
	
			if (uc != null) {
				uc.setDoOutput(true);
				os = uc.getOutputStream();
		
				byte[] buffer = new byte[8192];
				// Copies the body in 8192-byte chunks until read returns 0 or -1; sendIs is left
				// open for the caller.
				int count = sendIs.read( buffer );
				
				while (count > 0) {
					os.write(buffer, 0, count);
					count = sendIs.read( buffer );
				}
				os.close();
				os = null;
		
				receiveIs = uc.getInputStream();
				if(uc.getResponseCode()>=300){
					DataSource.close(receiveIs);
					receiveIs = null;
				}
			}
		} catch (Exception e) {
			
			if (uc != null) {
				try {
					// When a connection exists the log includes the server's status message and
					// code; if reading those fails too, only the original exception is logged.
					Log.w(LOG_TAG,uc.getResponseMessage() + " (" + uc.getResponseCode() + ") " + e);
				} catch (Exception e1) {
					Log.w(LOG_TAG,e);
				}
			} else {
				Log.w(LOG_TAG,e);
			}
			DataSource.close(os);
			DataSource.close(receiveIs);
			receiveIs = null;
		}
	
		return receiveIs;
	}
}
