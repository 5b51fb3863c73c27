/*
 * Builds a multipart/form-data request body in memory. The constructor picks a random boundary.
 * Each addField call appends a text part to the shared buffer. addFile appends the file part
 * followed by the closing delimiter. getHeaders gives the matching Content-Type with that
 * boundary, and toByteArray returns a copy of everything written so far.
 */
package com.megvii.apo.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MultipartBuilder {

    /**
     * The characters used to build the boundary.
     */
    private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final String CRLF = "\r\n";
    private final String CONTENT_TYPE_PREFIX = "Content-Type: ";
    private final String DISPOSITION_PREFIX = "Content-Disposition: ";
    private final String TEXT_PLAIN = "text/plain";
    private final String OCTET_STREAM = "application/octet-stream";
    private final byte[] BINARY_HEADER = ("Content-Transfer-Encoding: binary" + CRLF + CRLF).getBytes();
    /**
     * Ends with two CRLFs, so writing it also ends the part's header block before the data begins.
     */
    private final byte[] BIT8_HEADER = ("Content-Transfer-Encoding: 8bit" + CRLF + CRLF).getBytes();

    private String boundary = null;
    /**
     * Holds the whole body; it only grows, and every part and the closing delimiter are appended
     * in call order.
     */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public MultipartBuilder() {
        // Generates the boundary content.
        boundary = generateBoundary();
    }


    /**
     * Generates a random boundary content
     */
    private final String generateBoundary() {
        // Draws 30 characters with java.util.Random from the 64-character alphabet: two symbols,
        // ten digits and 26 letters in each case.
        StringBuffer buf = new StringBuffer();
        Random rand = new Random();
        // 30个字符
        for (int i = 0; i < 30; i++) {
            buf.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        return buf.toString();
    }

    private void writeBoundary() throws IOException {
        // A delimiter line is "--" plus the boundary plus CRLF, so the boundary "abc" gives
        // "--abc\r\n".
        buffer.write(("--" + boundary + CRLF).getBytes());
    }

    public void addField(String key, String values) {
        // The value is turned into bytes with the platform charset. The empty file name means this
        // part gets no filename attribute.
        writePart(key, values.getBytes(), TEXT_PLAIN, BIT8_HEADER, "");
    }

    /**
     * Writes a part in this order: delimiter, Content-Type, Content-Disposition, then the transfer
     * header with its blank line, the data and a closing CRLF. An IOException is only logged, and
     * the part may then be left half written.
     */
    private void writePart(String name, byte[] data, String mime, byte[] header, String fileName) {
        try {
            writeBoundary();
            buffer.write((CONTENT_TYPE_PREFIX + mime + CRLF).getBytes());
            buffer.write(buildDisposition(name, fileName));
            buffer.write(header);
            buffer.write(data);
            buffer.write(CRLF.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the closing delimiter after the file, so it must be the last part added. A read error
     * is logged and thrown, so that no body without the file is sent.
     */
    public void addFile(String name, File file) throws IOException {
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            writeBoundary();
            // Here the disposition comes before Content-Type, and a bare CRLF ends the headers
            // with no transfer-encoding line. The file is labelled text/plain whatever it holds.
            buffer.write(buildDisposition(name, file.getName()));
            buffer.write((CONTENT_TYPE_PREFIX + TEXT_PLAIN + CRLF).getBytes());
            buffer.write(CRLF.getBytes());

            int read = 0;
            byte[] data = new byte[4096];
            while ((read = input.read(data)) != -1) {
                buffer.write(data, 0, read);
            }
            buffer.write(CRLF.getBytes());
            // The closing delimiter adds "--" after the boundary, for example "--abc--\r\n".
            final String endString = "--" + boundary + "--" + CRLF;
            buffer.write(endString.getBytes());
            buffer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * Accepts null, since addFile may fail before the stream opens. A close failure is only
     * logged, so it cannot replace the read exception that addFile rethrows.
     */
    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // The boundary here must match the one written into the body. If these headers are passed
        // to HttpClient.post, this entry replaces its JSON Content-Type.
        headers.put("Content-Type", "multipart/form-data;charset=utf-8" + ";boundary=" + boundary);
        return headers;
    }

    private byte[] buildDisposition(String name, String fileName) {
        StringBuilder b = new StringBuilder();
        b.append(DISPOSITION_PREFIX).append("form-data; name=\"" + name + "\"");
        // The filename attribute is added only for a non-null, non-empty name, so the parts
        // written by addField carry just the name.
        if (fileName != null && !"".equals(fileName)) {
            b.append("; filename=\"" + fileName + "\"");
        }
        b.append(CRLF);
        return b.toString().getBytes();
    }

    private void writeTo(OutputStream outstream) throws IOException {
        byte[] array = buffer.toByteArray();
        outstream.write(array);
    }

    /**
     * Copies the buffer through writeTo into a new stream, so it can be called again and the
     * builder can keep growing. A failure is logged with an empty tag, and whatever was copied is
     * returned.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            writeTo(bo);
        } catch (IOException e) {
            Log.e("", "IOException writing to ByteArrayOutputStream");
        }
        return bo.toByteArray();
    }
}
