package com.dordavan.sex.utils;

import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

/**
 * Blocking HTTP posts; call off the main thread. Each returns the response body, or null on an
 * error or a non-2xx answer.
 */
public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();

    /** A form post (application/x-www-form-urlencoded, UTF-8). */
    public static String post(String url, List<NameValuePair> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair p : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue() != null ? p.getValue() : "", "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            return readBody(conn);
        } catch (IOException e) {
            Log.e(TAG, "post " + url + " exception", e);
            return null;
        }
    }

    /** A multipart/form-data post of the field "account" and the file as part "file". */
    public static String uploadFile(String url, String filePath, String account) {
        String boundary = UUID.randomUUID().toString();
        File file = new File(filePath);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"account\"\r\n\r\n"
                        + account + "\r\n"
                        + "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                FileUtils.copy(in, out);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            return readBody(conn);
        } catch (IOException e) {
            Log.e(TAG, "uploadFile " + url + " exception", e);
            return null;
        }
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                Log.d(TAG, "http answer " + code);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                FileUtils.copy(in, body);
                return body.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
