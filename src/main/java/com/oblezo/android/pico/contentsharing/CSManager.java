/*
 * Talks to a content-sharing HTTP service through Commons HttpClient, and init must run before any
 * request because every field starts null or 0. Each public operation opens its own HttpConnection
 * to baseUrl:port and sends a request to "/v1.0/" + endPoint + "/<operation>" with the configured
 * userName and password as headers. It then closes the connection and returns the HTTP status.
 * Upload sends the file as a progress-reporting multipart POST and, if the response carries an
 * accessToken header, polls getStatus once a second on the same connection. Downloads either fill
 * a CSThumbnailHolder or stream to a file. Exceptions are logged and swallowed, so 0 means one was
 * thrown before any status arrived.
 */
package com.oblezo.android.pico.contentsharing;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.mvutil.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSManager {

	public static final String TAG = "CSManager";
	private String endPoint;
	private String baseUrl;
	private int port;
	private String userName;
	private String password;

	private static CSManager instance;

	/**
	 * Creates the shared instance on the first call; it has no settings until init is called.
	 */
	public static CSManager getInstanec() {
		if (instance == null) {
			instance = new CSManager();
		}
		return instance;
	}

	private CSManager() {

	}

	/**
	 * Stores the settings read by every later request; calling it again replaces them for calls
	 * made afterwards.
	 */
	public void init(String endPoint, String baseUrl, int port,
			String userName, String password) {
		this.endPoint = endPoint;
		this.baseUrl = baseUrl;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Returns the status of the last request made: the POST status when no token comes back,
	 * otherwise the first getStatus answer other than 202. For example, POST 200 with a token,
	 * then getStatus 202, 202, 200, returns 200 after two one-second sleeps.
	 */
	public int uploadContent(String path, String description, String type,
			String format, ContentSharingMessage.ContentSharingMessageDetails details,
			CountingMultipartRequestEntity.ProgressListener progressListener) {
		int status = 0;
		try {
			Log.d(TAG, "uploadContent: " + path);
			// A fresh connection and, below, a fresh HttpState per call, so nothing carries over
			// between calls.
			HttpConnection connection = new HttpConnection(baseUrl, port);
			connection.open();
			PostMethod method = new PostMethod();
			File file = new File(path);
			String fileName = file.getName();
			FilePart filePart = new FilePart(fileName, file);
			// Taking the method's params lets the entity use the same request settings as the
			// POST.
			MultipartRequestEntity entity = new MultipartRequestEntity(
					new Part[] { filePart }, method.getParams());
			Log.d(TAG, "file.length() " + file.length());
			// The wrapper, not the plain multipart entity, is what gets sent, and progressListener
			// is handed to it.
			CountingMultipartRequestEntity cmrEntity = new CountingMultipartRequestEntity(
					entity, progressListener);
			method.setRequestEntity(cmrEntity);
			method.addRequestHeader("userName", userName);
			method.addRequestHeader("password", password);
			// The values go in the query string: PostMethod.addParameter would drop the multipart
			// entity, and the file with it.
			List<NameValuePair> queryParameters = new ArrayList<NameValuePair>();
			// Each value is added only when non-null, so a missing one is absent from the query
			// string rather than sent empty; description "x", type null and format "png" give
			// description=x&format=png.
			if (description != null) {
				NameValuePair uriParameter = new NameValuePair("description",
						description);
				queryParameters.add(uriParameter);
			}
			if (type != null) {

				NameValuePair uriParameter = new NameValuePair("type",
						type);
				queryParameters.add(uriParameter);
			}
			if (format != null) {

				NameValuePair uriParameter = new NameValuePair("format",
						format);
				queryParameters.add(uriParameter);
			}

			method.setQueryString(queryParameters.toArray(new NameValuePair[queryParameters.size()]));
			// With endPoint "cs" the path is "/v1.0/cs/uploadContent".
			method.setPath("/v1.0/" + endPoint + "/uploadContent");
			HttpState state = new HttpState();
			status = method.execute(state, connection);
			String token = null;
			// Without this header there is no polling, and details receives a null token.
			Header authHeader = method.getResponseHeader("accessToken");
			if (authHeader != null) {
				token = authHeader.getValue();
			}
			Log.d(TAG, "receieved status:" + status + " , accessToken:" + token);
			if (token != null) {
				// check status, polling once a second while the server answers 202
				GetMethod gmethod = new GetMethod();
				gmethod.setPath("/v1.0/" + endPoint + "/getStatus");
				gmethod.addRequestHeader("accessToken", token);
				gmethod.addRequestHeader("fileName", fileName);
				gmethod.addRequestHeader("userName", userName);
				gmethod.addRequestHeader("password", password);
				status = gmethod.execute(state, connection);
				Log.d(TAG, "getStatus status  " + status);
				{
					// Only numbers the log lines, starting at 2 because the request above was the
					// first check.
					int count = 2;
					// Ends when the server answers anything but 202, or when an exception,
					// including an interrupted sleep, jumps to the catch.
					while (status == 202) {
						Thread.sleep(1000);
						// Each round builds a new GetMethod with the same headers instead of
						// re-executing the previous one.
						gmethod = new GetMethod();
						gmethod.setPath("/v1.0/" + endPoint + "/getStatus");
						gmethod.addRequestHeader("accessToken", token);
						gmethod.addRequestHeader("fileName", fileName);
						gmethod.addRequestHeader("userName", userName);
						gmethod.addRequestHeader("password", password);
						status = gmethod.execute(state, connection);
						Log.d(TAG, (count++) + ": getStatus status  =" + status);
					}

				}
			}
			// The content id recorded is the bare file name, without its directory.
			details.setContentId(fileName);
			details.setAccessToken(token);
			details.setDescription(type);
			connection.close();
		} catch (Exception e) {
			// The status already received is still returned.
			Log.d(TAG, "ERROR: " +e);
		}
		return status;
	}

	/**
	 * A single check with no polling, so a 202 is returned to the caller as it is.
	 */
	public int getStatus(String accessToken, String fileName) {
		int status = 0;
		try {
			Log.d(TAG, "getStatus: " + fileName);
			HttpConnection connection = new HttpConnection(baseUrl, port);
			connection.open();
			HttpState state = new HttpState();
			GetMethod method = new GetMethod();
			method.setPath("/v1.0/" + endPoint + "/getStatus");
			method.addRequestHeader("accessToken", accessToken);
			method.addRequestHeader("fileName", fileName);
			method.addRequestHeader("userName", userName);
			method.addRequestHeader("password", password);
			status = method.execute(state, connection);
			Log.d(TAG, "status: " + status);
			connection.close();
		} catch (Exception e) {

			Log.e(TAG, "ERROR", e);
		}
		return status;
	}

	public int deleteContent(String accessToken, String fileName) {
		int status = 0;
		try {
			Log.d(TAG, "deleteContent: " + fileName);
			HttpConnection connection = new HttpConnection(baseUrl, port);
			connection.open();
			HttpState state = new HttpState();
			DeleteMethod method = new DeleteMethod();
			method.setPath("/v1.0/" + endPoint + "/deleteContent");
			method.addRequestHeader("accessToken", accessToken);
			method.addRequestHeader("fileName", fileName);
			method.addRequestHeader("userName", userName);
			method.addRequestHeader("password", password);
			status = method.execute(state, connection);
			Log.d(TAG, "status: " + status);
			connection.close();
		} catch (Exception e) {

			Log.e(TAG, "ERROR", e);
		}
		return status;
	}

	/**
	 * The body goes through bodyToJson, which logs it, but only the status is returned.
	 */
	public int getMetaData(String accessToken, String fileName) {
		int status = 0;
		try {
			Log.d(TAG, "getMetaData: " + fileName);
			HttpConnection connection = new HttpConnection(baseUrl, port);
			connection.open();
			HttpState state = new HttpState();
			GetMethod method = new GetMethod();
			method.setPath("/v1.0/" + endPoint + "/getMetaData");
			method.addRequestHeader("accessToken", accessToken);
			method.addRequestHeader("fileName", fileName);
			method.addRequestHeader("userName", userName);
			method.addRequestHeader("password", password);
			status = method.execute(state, connection);
			Log.d(TAG, "status: " + status);
			String body = method.getResponseBodyAsString();
			bodyToJson(body);
			connection.close();
		} catch (Exception e) {
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}

	public int getThumbnail(String accessToken, String fileName,
			CSThumbnailHolder holder) {
		int status = 0;
		try {
			Log.d(TAG, "getThumbnail: " + fileName);
			HttpConnection connection = new HttpConnection(baseUrl, port);
			connection.open();
			HttpState state = new HttpState();
			GetMethod method = new GetMethod();
			method.setPath("/v1.0/" + endPoint + "/getThumbnail");
			method.addRequestHeader("accessToken", accessToken);
			method.addRequestHeader("fileName", fileName);
			method.addRequestHeader("userName", userName);
			method.addRequestHeader("password", password);
			status = method.execute(state, connection);
			Log.d(TAG, "status: " + status);
			// The holder is written only on 200; on any other status it keeps its previous value.
			if (status == HttpStatus.SC_OK) {
				InputStream iStream = method.getResponseBodyAsStream();
				// The whole response is buffered in memory.
				holder.thumbnail = toByteArray(iStream);
			}
			connection.close();
		} catch (Exception e) {
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}

	public int getContent(String accessToken, String fileName, String des,
			CountingMultipartRequestEntity.ProgressListener progressListener) {
		int status = 0;
		try {
			Log.d(TAG, "getContent: " + fileName);
			HttpConnection connection = new HttpConnection(baseUrl, port);
			connection.open();
			HttpState state = new HttpState();
			GetMethod method = new GetMethod();
			method.setPath("/v1.0/" + endPoint + "/getContent");
			method.addRequestHeader("accessToken", accessToken);
			method.addRequestHeader("fileName", fileName);
			method.addRequestHeader("userName", userName);
			method.addRequestHeader("password", password);
			status = method.execute(state, connection);
			Log.d(TAG, "status: " + status);
			if (status == HttpStatus.SC_OK) {
				InputStream iStream = method.getResponseBodyAsStream();
				// getResponseContentLength gives -1 when the response has no Content-Length, and
				// that value reaches the listener as the total.
				saveInputStreamToFile(iStream, des,progressListener,method.getResponseContentLength());
			}
			connection.close();
		} catch (Exception e) {
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	/**
	 * Replaces any existing file at des. Errors while writing are logged rather than thrown, so
	 * getContent can still return 200 with an incomplete file.
	 */
	private void saveInputStreamToFile(InputStream iStream, String des,CountingMultipartRequestEntity.ProgressListener progressListener, long leanth) {
		OutputStream output;
		try {
			File desFile = new File(des);
			if(desFile.exists()){
				desFile.delete();
			}
			output = new FileOutputStream(desFile);
			try {
				try {
					byte data[] = new byte[1024];
					int count;
					int read = 0;
					while ((count = iStream.read(data)) != -1) {

						if(count > 0){
							// writing data to file

							output.write(data, 0, count);

						}
						if (progressListener != null) {
							// The listener gets a running total: reads of 1024, 1024 and 452 bytes
							// report (1024, 2500), (2048, 2500), (2500, 2500).
							read += count;
							progressListener.transferred(read, leanth);
						}

					}
					output.flush();
				} finally {
					output.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "ERROR", e);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "ERROR", e);
		}  finally {
			try {

				// The input stream is closed in every case, including when the output file could
				// not be opened.
				iStream.close();
			} catch (IOException e) {
				Log.e(TAG, "ERROR", e);
			}
		}
	}
	
	/**
	 * Reads until end of stream; closing a ByteArrayOutputStream has no effect, and its bytes stay
	 * available afterwards.
	 */
	private byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int len = 0;
		while (len != -1) {
			len = in.read(buffer);
			if (len != -1) {
				out.write(buffer, 0, len);
			}
		}

		out.close();

		return out.toByteArray();
	}

	private JSONObject bodyToJson(String body) {
		Object json = null;
		Log.d(TAG, "json body: " + body);
		try {
			// The parser is chosen by the first character, so leading whitespace or any other
			// start leaves json null; parse errors are logged and also leave it null.
			if (body.startsWith("[")) {
				json = new JSONArray(body);
			} else if (body.startsWith("{")) {
				json = new JSONObject(body);
			}
		} catch (JSONException e) {
			Log.e(TAG, "ERROR", e);
		}
		return (JSONObject) json;
	}

}
