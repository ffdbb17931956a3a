/*
 * Sends one HTTP request and returns the whole response body as UTF-8 text.
 */
package kd.ai.chatbi.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.openapi.common.util.IOUtil;

public class HttpUtils {

    public static String send(String url, String authorization, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            // Turning on output makes HttpURLConnection send a POST. With no body, the request
            // stays a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For an error status, getInputStream throws IOException, so the caller gets an exception
        // instead of the error body.
        try (InputStream in = connection.getInputStream()) {
            return new String(IOUtil.getByteArray(in), StandardCharsets.UTF_8);
        }
    }
}
