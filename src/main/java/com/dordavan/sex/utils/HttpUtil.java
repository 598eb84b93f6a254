package com.dordavan.sex.utils;

import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

/**
 * Blocking HTTP calls; call off the main thread. The posts return the response body, or null on an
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

    /** Told of a download's progress before each read; false stops the download. */
    public interface Progress {
        boolean onProgress(long done, int length);
    }

    /**
     * Downloads url into dst. Returns the HTTP answer code: 200 once all is read, any other code
     * with nothing written, or -1 when progress stopped it. length is -1 when the server gives none.
     */
    public static int download(String url, File dst, Progress progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return code;
            }
            int length = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                while (progress.onProgress(done, length)) {
                    if ((n = in.read(buf)) == -1) {
                        return code;
                    }
                    out.write(buf, 0, n);
                    done += n;
                }
                return -1;
            }
        } finally {
            conn.disconnect();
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
