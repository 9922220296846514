/*
 * Replaces the body writer that HttpPostMan.send calls for POST requests, streaming the file's
 * bytes as the only form part instead of the body text, which this writer never reads; with the
 * Get method nothing is uploaded.
 */
package ca.vallania.gpsiris.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The same as HttpPostMan, for a multipart/form-data upload of one file (part "file").
 */
public class HttpPostFile extends HttpPostMan {
    private static final String BOUNDARY = "GpsIrisFileBoundary";

    private final File file;

    public HttpPostFile(String body, String route, String queryString, HTTPMethod method, File file) {
        super(body, route, queryString, method);
        this.file = file;
    }

    @Override
    void writeBody(HttpURLConnection connection) throws IOException {
        // Set before getOutputStream, after which the headers can no longer change.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // Part header, a blank line, then the raw file bytes and the closing
        // "--GpsIrisFileBoundary--" line.
        String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n";
        OutputStream out = connection.getOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            out.write(head.getBytes("UTF-8"));
            copy(in, out);
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } finally {
            in.close();
            out.close();
        }
    }
}
