package ca.vallania.gpsiris.services;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(head.getBytes(StandardCharsets.UTF_8));
            Files.copy(file.toPath(), out);
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
