/*
 * execute starts a daemon worker that runs send at most twice. send joins url, route and query
 * string, lets writeBody fill POST bodies (HttpPostFile overrides it for uploads) and reads code,
 * text and headers into a CallResponse. deliver hands that response, or the IOException, to the
 * listener on the main looper and blocks the worker until it has run, so the listener's setURL and
 * setRetry are in place before the worker decides on a second attempt. setURL has to be called
 * before execute.
 */
package ca.vallania.gpsiris.services;

import android.os.Handler;
import android.os.Looper;

import ca.vallania.gpsiris.services.callbacks.CallResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one web call on a worker thread and hands its outcome to the listener on the main thread.
 * The worker then waits on this object's monitor until the listener has run (WebProxy notifies it
 * there); when the listener set the retry flag, the call is sent once more, to the URL it set.
 * Redirects are not followed: WebProxy takes a 302 as a sign to use the fallback address.
 */
public class HttpPostMan {
    public enum HTTPMethod { Get, Post }

    public interface ResponseListener<T> {
        void onResponse(CallResponse response);

        void onError(Exception e);
    }

    /**
     * 30 seconds, used for both connect and read unless setTimeout changes it.
     */
    static final int DEFAULT_TIMEOUT = 30000;

    private final String body;
    private final String route;
    private final String queryString;
    private final HTTPMethod method;
    /**
     * Volatile because the listener writes it on the main thread and the worker reads it on the
     * retry.
     */
    private volatile String url;
    /**
     * Cleared at the start of each attempt, so a listener must set it again to get another one.
     */
    private volatile boolean retry;
    private int timeout = DEFAULT_TIMEOUT;
    private boolean delivered;

    public HttpPostMan(String body, String route, String queryString, HTTPMethod method) {
        this.body = body;
        this.route = route;
        this.queryString = queryString;
        this.method = method;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /**
     * In milliseconds, for connecting and for reading the answer of this call.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public <T> void execute(final ResponseListener<T> listener) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Two passes at most: even if the listener asks for a retry again on the second
                // delivery, the loop ends.
                for (int attempt = 0; attempt < 2; attempt++) {
                    retry = false;
                    CallResponse response = null;
                    Exception error = null;
                    try {
                        response = send();
                    } catch (IOException e) {
                        error = e;
                    }
                    deliver(listener, response, error);
                    if (!retry) {
                        break;
                    }
                }
            }
        }, "HttpPostMan");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The worker holds the monitor while posting, so the main-thread block below cannot set
     * delivered and notify before wait has released it; no notification is lost, and the flag
     * guards against spurious wakeups.
     */
    private synchronized void deliver(final ResponseListener<?> listener, final CallResponse response, final Exception error) {
        delivered = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onResponse(response);
                } else {
                    listener.onError(error);
                }
                synchronized (HttpPostMan.this) {
                    delivered = true;
                    HttpPostMan.this.notifyAll();
                }
            }
        });
        while (!delivered) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private CallResponse send() throws IOException {
        String address = url + route;
        if (queryString != null && !queryString.isEmpty()) {
            // Route "/kits?id=3" with query "a=1" gives url + "/kits?id=3&a=1"; without a '?' in
            // the route the query is joined with '?'.
            address += (route.contains("?") ? "&" : "?") + queryString;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method == HTTPMethod.Post ? "POST" : "GET");
            if (method == HTTPMethod.Post) {
                connection.setDoOutput(true);
                writeBody(connection);
            }
            CallResponse response = new CallResponse();
            response.setResponseCode(connection.getResponseCode());
            // For codes of 400 and up getInputStream throws, so the error stream is read instead;
            // it can be null when there is no body, which gives an empty text.
            InputStream stream = response.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.setRawResponse(stream == null ? "" : readAll(stream));
            response.setResponseHeaderFields(connection.getHeaderFields());
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * JSON text, or the form text of the dashboard token call.
     */
    void writeBody(HttpURLConnection connection) throws IOException {
        String text = body == null ? "" : body;
        // The first character decides the type: "{...}" or "[...]" goes out as JSON, anything
        // else, including a null body sent as empty text, as a form.
        boolean json = text.startsWith("{") || text.startsWith("[");
        connection.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(stream, bytes);
        stream.close();
        return bytes.toString("UTF-8");
    }

    /**
     * Leaves both streams open; readAll and HttpPostFile.writeBody close them.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
