/*
 * Serves media urls to a player through an HTTP server on the loopback address, keeping each url's
 * fetched bytes in memory so that a repeated request is answered without fetching again. The
 * singleton's constructor binds a server socket and starts a daemon thread that accepts
 * connections and hands each one to a pool of four workers. A worker reads the request line,
 * decodes the original url from its path, gets the bytes from fetch, and writes them back with a
 * Content-Length and Connection: close. The caches map is shared by all workers. Because fetch is
 * synchronized on the server, fetches of any urls run one after another.
 */
package com.brilanex.app_sdk.utils.videocache;

import com.brilanex.app_sdk.loggers.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local proxy on this device that serves a media url through a memory cache, so that a replayed
 * media is fetched once. The player is given getProxyUrl(url) in place of the url.
 */
public final class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final String PROXY_HOST = "127.0.0.1";
    /**
     * Created lazily by getInstance; the getter is synchronized so that two threads cannot each
     * create and bind a server.
     */
    private static HttpProxyCacheServer instance;

    private final Map<String, Cache> caches = new ConcurrentHashMap<>();
    private final ExecutorService socketProcessor = Executors.newFixedThreadPool(4);
    private final ServerSocket serverSocket;

    public static synchronized HttpProxyCacheServer getInstance() {
        if (instance == null)
            instance = new HttpProxyCacheServer();
        return instance;
    }

    private HttpProxyCacheServer() {
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName(PROXY_HOST));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        Thread waitRequestsThread = new Thread(this::waitForRequests, TAG);
        // As a daemon, the accept thread does not keep the process alive on its own.
        waitRequestsThread.setDaemon(true);
        waitRequestsThread.start();
    }

    public String getProxyUrl(String url) {
        try {
            // The whole url is percent-encoded into one path segment, so its slashes and query do
            // not split it. processSocket strips the leading slash and decodes the segment back.
            return "http://" + PROXY_HOST + ":" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void waitForRequests() {
        // The loop ends only once the socket is closed; a failed accept is logged and the loop
        // waits again.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                socketProcessor.submit(() -> processSocket(socket));
            } catch (IOException e) {
                Log.errorWithThrowable(TAG, "Error during waiting connection", e);
            }
        }
    }

    private void processSocket(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = reader.readLine();
            String line;
            // Headers are read up to the blank line that ends them and are dropped, so any Range
            // header has no effect and the whole body is sent with status 200.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                // the request headers are not needed
            }
            // A request line reads "METHOD path VERSION", so index 1 is the path; substring(1)
            // drops the slash that getProxyUrl put before the encoded url.
            String path = requestLine.split(" ")[1].substring(1);
            String url = URLDecoder.decode(path, "UTF-8");
            Cache cache = fetch(url);
            OutputStream out = s.getOutputStream();
            // fetch returns only after the whole body has been appended, so the length is sent
            // before any body bytes.
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + cache.available()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] buffer = new byte[8192];
            long offset = 0;
            int read;
            // The offset grows by each read, so the cache is copied out in steps of up to 8192
            // bytes until read returns -1.
            while ((read = cache.read(buffer, offset, buffer.length)) != -1) {
                out.write(buffer, 0, read);
                offset += read;
            }
            out.flush();
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "Error processing request", e);
        }
    }

    /** The url's bytes, from the cache when it is complete, else fetched into it. */
    private synchronized Cache fetch(String url) throws IOException {
        Cache cache = caches.get(url);
        // A cached entry is reused only when it is complete; otherwise the url is downloaded whole
        // into a new cache.
        if (cache != null && cache.isCompleted())
            return cache;
        cache = new ByteArrayCache();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                cache.append(buffer, read);
        } finally {
            // Disconnect runs even when reading fails. The exception then propagates and nothing
            // is stored, so the next request tries the url again.
            connection.disconnect();
        }
        cache.complete();
        // Stored only after a full download, replacing any earlier entry for the same url.
        caches.put(url, cache);
        return cache;
    }
}
