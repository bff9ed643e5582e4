package app.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * a simple memory based http response cache
 */
@SuppressWarnings("unused")
public final class HttpResponseCache extends ResponseCache {
	/**
	 * Raw map from URI to StoredCacheResponse, kept in memory and synchronized, as connections on
	 * several threads share the cache; nothing in this class ever removes an entry.
	 */
	public final Map urls = Collections.synchronizedMap(new HashMap());

	public final CacheRequest put(URI uri, URLConnection urlConnection) {
		// cache
		RecordingCacheRequest recordingCacheRequest = new RecordingCacheRequest();

		Map<String, List<String>> headers = urlConnection.getHeaderFields();

		try {
			// The entry shares the request's buffer. It is stored only when the connection closes
			// the body complete, so a body still downloading or aborted is never served.
			StoredCacheResponse res = new StoredCacheResponse(headers,
					recordingCacheRequest.getBody());

			//store
			try {
				// Keys by the connection's own URL; if that will not convert, the passed-in URI is
				// kept.
				uri = urlConnection.getURL().toURI();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			recordingCacheRequest.cache = urls;
			recordingCacheRequest.key = uri;
			recordingCacheRequest.response = res;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return recordingCacheRequest;
	}

	/**
	 * Method and headers are ignored; a null return means this URI is not cached.
	 */
	public final CacheResponse get(URI uri, String requestMethod,
								   Map<String, List<String>> requestHeaders) {
		// return the stored response
		return (CacheResponse) urls.get(uri);
	}

	public static final class RecordingCacheRequest extends CacheRequest {
		public Map cache;
		public URI key;
		public CacheResponse response;
		/** Closing the body means it is complete: only then is the entry stored. */
		public final ByteArrayOutputStream buffer = new ByteArrayOutputStream() {
			public void close() {
				cache.put(key, response);
			}
		};

		public RecordingCacheRequest() {
		}

		public final void abort() {
		}

		public final OutputStream getBody() throws IOException {
			return buffer;
		}

	}

	public static final class StoredCacheResponse extends CacheResponse {
		public final Map<String, List<String>> headers;
		public final ByteArrayOutputStream body;

		/**
		 * out must be a ByteArrayOutputStream, or the cast throws ClassCastException.
		 */
		public StoredCacheResponse(
				final Map<String, List<String>> headers, final OutputStream out) {
			super();
			this.headers = headers;
			this.body = (ByteArrayOutputStream) out;
		}

		public final InputStream getBody() {
			// Each call returns a fresh stream over the bytes buffered so far.
			return new ByteArrayInputStream(body.toByteArray());
		}

		public final Map<String, List<String>> getHeaders() {
			return this.headers;
		}

	}

}
