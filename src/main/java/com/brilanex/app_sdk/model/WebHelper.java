/*
 * Performs the SDK's HTTP work over HttpURLConnection: a GET that reads a response into an
 * HttpResult, a streamed download to a file, and a POST of any HttpEntity that fills an HttpResult
 * with the body, status or error text. Results go back through HttpResult's public fields rather
 * than return values, and errorCode stays at -1 unless a status is recorded. uploadToS3 chains two
 * POSTs through multipartPost and parses the first reply's JSON to build the second form. Creating
 * an instance installs a process-wide HTTP response cache if none exists. Each instance also
 * builds its Gson and its copy buffer lazily.
 */
package com.brilanex.app_sdk.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.sdk.Brilanex;

import app.config.ContentUrlResolver;
import app.config.HttpResponseCache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public final class WebHelper {

	private static final String TAG = "WebHelper";

	public final Context	 context;
	/**
	 * Lazily allocated by getBuffer and reused by every downloadToFile call on this instance.
	 */
	public byte[]			 buffer;
	public Gson			 gson;
	public static WebHelper instance;

	public WebHelper(Context appContext) {
		this.context = appContext;
		// Creating a Handler needs a Looper on the calling thread, so the constructor must run on
		// such a thread, for example the main thread, or it throws; the Handler itself is
		// discarded.
		new Handler();
		installResponseCache();
	}

	public final Gson getGson() {
		// Built on the first call and reused afterwards; if GsonBuilder fails, a plain Gson is
		// used instead.
		if (gson == null) {
			try {
				gson = new GsonBuilder().create();
			} catch (Exception e) {
				gson = new Gson();
			}
		}
		return gson;
	}

	/** The shared Gson of the SDK's WebHelper. */
	public static final class GsonHolder {
		public static Gson getGson() {
			// Delegates to the static instance, which must already be non-null; the constructor
			// does not assign it.
			return instance.getGson();
		}
	}

	public static final class HttpResult {
		/**
		 * Stays -1 until a request records an HTTP status; uploadToS3 reads -1 after the file post
		 * as success.
		 */
		public int 		errorCode 	  = -1;
		public String 	errorMessage  = "";
		public String 	content 	  = "";

		@Override
		public final String toString () {
			return "ErrorCode=" + this.errorCode + " ErrorMessage="+this.errorMessage+ " Content="+this.content;
		}
	}

	public static class DebugModeException extends Exception {
		private static final long serialVersionUID = 2841735008657022909L;

		public DebugModeException() {
			super("Server is in debug mode");
		}
	}


	public final void stringFromUrlGet(HttpResult result, String url) {
		InputStream in 		   = null;

		if (null == url || url.length() < 8) {
			return;
		}

		try {
			URL u = new URL(url);
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// When no active network is connected, this IOException is thrown before any
			// connection opens and reaches the caller through sneakyThrow.
			boolean isConnected = (cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());
			if (!isConnected)
				throw new IOException("Network is not available");
			HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
			// Bypasses the response cache installed by the constructor, so each GET goes to the
			// server.
			urlConnection.setUseCaches(false);
			String content = null;
			try {
				in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// readLine drops line terminators, so a multi-line body is joined into one
					// line; for example "a\nb" becomes "ab".
					sb.append(line);
				}
				content = sb.toString();

				if(result != null) {
					// Reached only after the whole body was read, so errorCode here is a success
					// status such as 200.
					result.errorCode = urlConnection.getResponseCode();
				}
			} catch (Exception e) {
				// A 4xx or 5xx status makes getInputStream throw, so error responses land here and
				// their body is read from getErrorStream.
				Brilanex.getInstance().raiseError(R.string.network_communication_error, false);
				Log.errorWithThrowable(TAG, "stringFromUrlGet Failed, trying to get error stream", e);
				try {
					InputStream err = urlConnection.getErrorStream();
					if (result != null) {
						BufferedReader br = new BufferedReader(new InputStreamReader(err));
						StringBuilder out = new StringBuilder();
						String error = null;
						while((error = br.readLine()) != null) {
							out.append(error);
						}
						result.errorMessage = out.toString();
						result.errorCode = urlConnection.getResponseCode();
					}
				} catch (Exception x) {
					Log.errorWithThrowable(TAG, "stringFromUrlGet->urlConnection.getErrorStream Failed", e);
					result.errorMessage = x.getMessage();
				}
			}  finally {
				// Runs on every path; content is still null if reading failed, so result.content
				// becomes null instead of its empty default.
				urlConnection.disconnect();
				if (result != null) {
					result.content = content;
				}
			}

		} catch (Throwable t) {
			// Propagates any failure, checked ones included, without declaring it
			throw sneakyThrow(t);
		}
	}

	/**
	 * Synchronized because every call copies through the same per-instance buffer; a second call
	 * on this instance waits until the first finishes.
	 */
	public final synchronized boolean downloadToFile(String url, File file) {

		if (null == url) {
			return false;
		}

		URL 			    u   = null;
		URLConnection       urlConnection = null;
		InputStream 		in  = null;
		OutputStream 		out = null;

		try {
			u = new URL(url);
			urlConnection = u.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.connect();
			in = urlConnection.getInputStream();

			byte[] buffer = getBuffer();
			out = new FileOutputStream(file);
			int count = 0;
			// read returns -1 at end of stream; a 0-byte read writes nothing and the loop
			// continues.
			while ((count = in.read(buffer, 0, buffer.length)) >= 0) {
				out.write(buffer, 0, count);
			}
			// The finally block still closes both streams before true reaches the caller.
			return true;

		} catch (MalformedURLException e) {
			// Every failure, errors included, is only printed and leads to the false below; bytes
			// already written stay in the file.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (out != null) {
				try {
					// Flushed and closed even after a failure, so the partly written file is
					// released.
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	public final byte[] getBuffer() {
		if (null == buffer) {
			// 32768 bytes (32 KiB), allocated once per instance.
			buffer = new byte[32768];
		}
		return buffer;
	}

	/**
	 * Does nothing when a default cache already exists, so later instances keep the first one.
	 * HttpResponseCache is looked up by reflection, and any failure there falls back to
	 * app.config.HttpResponseCache. Size is 1024 * 1024 * 5 = 5,242,880 bytes.
	 */
	public final void installResponseCache() {
		if (ResponseCache.getDefault() == null) {
			// Open a response cache
			File cacheDir = new File(context.getCacheDir(), "http");
			try {
				Class.forName("android.net.http.HttpResponseCache")
						.getMethod("install", File.class, long.class)
						.invoke(null, cacheDir, 1024L * 1024 * 5);// 5M
			} catch (Exception httpResponseCacheNotAvailable) {
				ResponseCache.setDefault(new HttpResponseCache());
			}
		}
	}

	/**
	 * Static, so it needs no instance, but it reads the application key from SettingsHelper's
	 * singleton.
	 */
	public static void multipartPost(final HttpResult result, final String spec, final HttpEntity entity) {

		// 45000 ms = 45 seconds, used for both the connect and the read timeout.
		int constTimeOut = 45000;
		int responseCode = 0;
		InputStream in = null;
		HttpURLConnection urlConnection = null;
		OutputStream out = null;
		try {
			// Open a HTTP connection to the URL
			final URL url = new URL(spec);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(constTimeOut);
			urlConnection.setConnectTimeout(constTimeOut);
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			urlConnection.setRequestProperty("Connection", "Keep-Alive");

			// Taken from the entity; an entity that reports its length as unknown gives a negative
			// number here.
			urlConnection.addRequestProperty("Content-Length", entity.getContentLength() + "");
			urlConnection.addRequestProperty("X-APP-KEY", SettingsHelper.getInstance().getApplicationKey());

			// The header name and value come from the entity, so a multipart entity sends its
			// Content-Type with its boundary and a StringEntity sends its JSON type.
			urlConnection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

			out = urlConnection.getOutputStream();

			entity.writeTo(urlConnection.getOutputStream());

			out.close();

			urlConnection.connect();
			responseCode = urlConnection.getResponseCode();

			// Only 200 counts as success: content gets the body and errorCode stays -1; other 2xx
			// codes such as 201 take the else branch.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				in 			  = urlConnection.getInputStream();
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				final StringBuilder  sb 		= new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				result.content = sb.toString();
				return;
			} else {
				// errorMessage gets the status-line text, which may be empty or null.
				result.errorCode 	 = responseCode;
				result.errorMessage = urlConnection.getResponseMessage();
			}

		} catch (Exception e) {
			// On any exception, errorMessage names the cause and the URL, and content and
			// errorCode keep their previous values.
			String msg = "multipart post error " + e.getMessage() +"("+spec+")";
			Log.errorWithThrowable(TAG, msg, e);

			result.errorMessage = msg;
			return;
		}

		// Non-OK response: still try to read whatever body the server sent
		try {
			// Error statuses (4xx, 5xx) have their body on the error stream.
			in = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getErrorStream() : urlConnection.getInputStream();
			// 3xx replies are read from the input stream. A null error stream or a failed read is
			// swallowed by the empty catch and leaves content unchanged.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			final StringBuilder  sb 		= new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			result.content = sb.toString();
		} catch(Exception err) {}

	}


	/**
	 * Two requests: the first fetches upload parameters for the current app user, the second posts
	 * the file as a form to the returned host. Returns the host joined to the object path, or null
	 * when the first request reports a message, a JSON field is missing or the file post fails.
	 */
	public static String uploadToS3(File file, String key) {
		HttpResult httpResult = null;
		try {
			JSONObject jsonObject = new JSONObject();
			// The first request body is a JSON object holding only the current app user id, sent
			// as application/json through multipartPost.
			jsonObject.put("appUserId", Brilanex.getInstance().getAppUserId());
			StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
			stringEntity.setContentType("application/json");

			httpResult = new HttpResult();

			multipartPost(httpResult, ContentUrlResolver.getCmsUrl().concat("/rest/api/v1/cms/s3/presign-upload-params"), stringEntity);
		} catch (Exception e) {
			e.printStackTrace();
			httpResult = null;
		}

		// multipartPost sets errorMessage both when the request throws and for a non-200 status
		// with status text.
		if (httpResult == null || (httpResult.errorMessage != null && httpResult.errorMessage.length() > 0)) {
			return null;
		}

		Map<String, File> map = new HashMap<>();

		map.put(key, file);

		try {
			JSONObject jsonObject = new JSONObject(httpResult.content);
			Map<String, String> headers = new HashMap<>();

			// keyPrefix from the reply goes before the caller's key; for example, prefix "u/" and
			// key "a.jpg" give "u/a.jpg", which is used as the form key and in the returned URL.
			String path = jsonObject.getString("keyPrefix") + key;
			headers.put("AWSAccessKeyId", jsonObject.getString("accessKeyId"));
			headers.put("policy", jsonObject.getString("policy"));
			headers.put("signature", jsonObject.getString("signature"));
			headers.put("key", path);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			FileBody fileBody = new FileBody(file);
			builder.addTextBody("AWSAccessKeyId", jsonObject.getString("accessKeyId"));
			builder.addTextBody("policy", jsonObject.getString("policy"));
			builder.addTextBody("signature", jsonObject.getString("signature"));
			builder.addTextBody("key", path);
			// The file part comes after the four text fields; S3 POST uploads ignore form fields
			// that follow the file, so this order is needed.
			builder.addBinaryBody("file", file, ContentType.MULTIPART_FORM_DATA, file.getName()).setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			HttpEntity entity = builder.build();

			HttpResult uploadResult = new HttpResult();
			// The form goes to the host named in the reply, not to the CMS URL.
			multipartPost(uploadResult, jsonObject.getString("host"), entity);
			// multipartPost sets errorCode for any status but 200 and errorMessage when the post fails.
			if (uploadResult.errorCode != -1 || (uploadResult.errorMessage != null && uploadResult.errorMessage.length() > 0)) {
				return null;
			}

			// For example, host H and path u/a.jpg give H/u/a.jpg.
			return jsonObject.getString("host") + "/" + path;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The cast to T is unchecked and erased, so any Throwable, checked or not, is rethrown without
	 * a throws clause at the call site. The method never returns; its RuntimeException return type
	 * lets callers write throw sneakyThrow(t), so the compiler treats that path as ended.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
