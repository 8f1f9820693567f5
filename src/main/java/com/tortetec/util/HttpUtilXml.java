package com.tortetec.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET of a device command URL; the whole reply is read before the connection closes.
 */
public class HttpUtilXml {

    private static final String TAG = "HttpUtilXml";

    /**
     * Connect and read timeout in milliseconds; NVTCommand.setWificmdTimeout(int) changes it.
     */
    static int timeout = 5000;

    /**
     * Returns the reply body as a stream. A refused connection, a timeout or an HTTP error status
     * throws IOException.
     */
    public static InputStream getXML(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, path + " " + e);
            throw e;
        } finally {
            conn.disconnect();
        }
    }
}
