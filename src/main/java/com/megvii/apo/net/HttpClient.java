/*
 * Sends an HTTP request and returns the response body as a string, decrypting it with the caller's
 * key when one is given. post stores the method and URL, and openStream then builds the connection
 * through openConnection, writes the body and opens the response stream. readResponse drains that
 * stream into a byte array using the shared buffer. The current connection is kept in a field
 * between those steps, and post's finally block closes the stream and disconnects it. isSuccess is
 * a separate check that reads the "code" field of a JSON response body.
 */
package com.megvii.apo.net;

import android.content.Context;
import android.text.TextUtils;

import com.megvii.apo.util.Cipher;
import com.megvii.apo.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpClient {

    private HttpURLConnection connection;

    private String url;

    private String method;

    /**
     * 120 * 1000 = 120000 ms, so both the connect and the read time out after two minutes.
     */
    private int connectTimeout = 120 * 1000;

    private int readTimeout = 120 * 1000;

    public HttpClient(Context ctx) {
        this.context = ctx.getApplicationContext();
    }

    private void configure(String method, String url) {
        this.method = method;
        this.url = url;
    }

    private Context context;

    /**
     * Returns null until configure has set a non-empty method and URL. Any method other than GET
     * is forced to POST, so "PUT" is sent as "POST".
     */
    private HttpURLConnection openConnection(Map<String, String> headers) throws IOException {
        if (TextUtils.isEmpty(method)) {
            return null;
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (!method.equals("GET")) { // POST or other
            if (!method.equals("POST")) {
                method = "POST";
            }
        }
        URL url1 = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
        //如果是https
        if (url.startsWith("https")) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        conn.setRequestMethod(method);
        conn.setDoInput(true);
        // Only POST enables output, which openStream needs before it can write a request body.
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
        }
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Accept", "*/*");
        // JSON is the default content type; the caller's headers are applied afterwards, and
        // setRequestProperty replaces a key that is already set, so a caller's Content-Type wins.
        conn.setRequestProperty("Content-Type", "application/json");
        if (headers != null && !headers.isEmpty()) {
            Set<String> set = headers.keySet();
            for (String key : set) {
                String value = headers.get(key);
                conn.setRequestProperty(key, value);
            }
        }
        return conn;
    }

    /**
     * Returns null when no connection could be built. The finally block closes the stream and
     * disconnects, and it resets the connection field so the next call opens a new one.
     */
    public String post(String url, String body, Map<String, String> headers, String cert) throws IOException {
        InputStream in = null;
        try {
            configure("POST", url);
            in = openStream(body, headers);
            if (in == null) {
                return null;
            }
            return readResponse(in, cert);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            } catch (Throwable t) {
                Logger.printError(t);
            }
        }
    }

    /**
     * Reused by every readAll call on this instance; each read fills at most 8192 bytes.
     */
    byte[] buffer = new byte[8192];


    private String readResponse(InputStream in, String cert) throws IOException {
        if (in == null) {
            return null;
        }
        byte[] bytes = readAll(in);
        if (bytes == null) {
            return null;
        }
        // When cert is non-empty, its bytes in the platform charset are the key passed to
        // Cipher.decrypt. Otherwise the raw bytes are decoded as they came.
        if (!TextUtils.isEmpty(cert)) {
            byte[] decodeBytes = Cipher.decrypt(bytes, cert.getBytes());
            return new String(decodeBytes);
        } else {
            return new String(bytes);
        }
    }

    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read;
        byte[] bytes = null;
        while ((read = in.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }
        bytes = baos.toByteArray();
        baos.close();
        return bytes;
    }

    /**
     * With a null body nothing is written and the response is read directly. Otherwise the body is
     * written, flushed and closed before the status code is fetched and logged. getInputStream
     * throws an IOException for an error status, which post passes on to its caller.
     */
    private InputStream openStream(String body, Map<String, String> headers) throws IOException {
        connection = openConnection(headers);
        if (connection == null) {
            return null;
        }
        if (body == null) {
            return connection.getInputStream();
        }
        BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
        bos.write(body.getBytes());
        bos.flush();
        bos.close();
        Logger.print("net code : " + connection.getResponseCode());
        return connection.getInputStream();
    }

    /**
     * Returns true only when the body parses as JSON and its "code" string equals "200". A null
     * body, bad JSON or a missing key is logged and gives false.
     */
    public boolean isSuccess(String body) {
        try {
            JSONObject object = new JSONObject(body);
            String code = object.getString("code");
            if (code.equals("200")) {
                return true;
            }
        } catch (Throwable t) {
            Logger.printError(t);
        }
        return false;
    }
}
