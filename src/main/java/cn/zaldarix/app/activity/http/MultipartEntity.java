/*
 * Builds a multipart/form-data body in memory. Each add call appends a boundary line,
 * Content-Type, Content-Disposition and transfer-encoding headers, then the value and a CRLF to
 * one byte buffer. The random boundary is fixed at construction and also reported by
 * getContentType. writeTo appends the closing boundary to that same buffer before copying it out,
 * so all parts must be added first, and each further call appends one more closing line;
 * getContentLength and getContent read the buffer as it stands at that moment.
 */
package cn.zaldarix.app.activity.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * 该类负责构建通用的Post请求消息体
 */
public class MultipartEntity implements HttpEntity {
    /**
     * 分隔符可选的字符
     */
    private final static char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .toCharArray();
    /**
     * 换行符
     */
    private final String crlf = "\r\n";
    /**
     * Content-Type标头
     */
    private final String contentTypeHeader = "Content-Type: ";
    /**
     * Post消息中的Content-Disposition(描述消息内容是从客户端到服务器的内容提交)
     */
    private final String contentDispositionHeader = "Content-Disposition: ";
    /**
     * 文本类型
     */
    private final String textContentType = "text/plain; charset=UTF-8";
    /**
     * 二进制类型
     */
    private final String binaryContentType = "application/octet-stream";
    /**
     * 二进制编码标头
     */
    private final byte[] binaryHeader = (("Content-Transfer-Encoding: binary" + crlf) + crlf)
            .getBytes();
    /**
     * 8bit编码标头
     */
    private final byte[] eightBitHeader = (("Content-Transfer-Encoding: 8bit" + crlf) + crlf)
            .getBytes();
    /**
     * Chosen once per entity; every part and the closing line use it.
     */
    private String boundary = null;

    // 存放Post内容的ByteArrayOutputStream
    ByteArrayOutputStream buffer = null;

    public MultipartEntity() {
        buffer = new ByteArrayOutputStream();
        boundary = generateBoundary();
    }

    /**
     * 得到每个Post消息的实体内容的分隔符
     */
    private final String generateBoundary() {
        StringBuffer buf = new StringBuffer();
        Random rand = new Random();
        for (int i = 0; i < 30; i++) {
            buf.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        return buf.toString();
    }

    /**
     * 写入上边得到的分隔符的内容
     *
     * @throws IOException
     */
    private void writeBoundary() throws IOException {
        // A part boundary is "--" plus the boundary and a CRLF; the closing form in writeTo adds a
        // further "--".
        buffer.write(("--" + boundary + crlf).getBytes());
    }

    /**
     * 添加文本形式的内容
     */
    public void addTextPart(String key, String value) {
        // Text parts get an empty file name, so buildDisposition writes only the name attribute.
        writePart(key, value.getBytes(), textContentType, eightBitHeader, "");
    }

    /**
     * 写入一个表单部分
     */
    private void writePart(String key, final byte[] value, String contentType,
                          byte[] encodingHeader, String fileName) {
        // Order matters: boundary, Content-Type, disposition, encoding header (which holds the
        // blank line ending the headers), then the data.
        try {
            writeBoundary();
            // 写入此部分的内容类型
            buffer.write((contentTypeHeader + contentType + crlf).getBytes());
            // 写入消息的内容头
            buffer.write(buildDisposition(key, fileName));
            // 写入编码内容
            buffer.write(encodingHeader);
            // 写入数据
            buffer.write(value);
            // Write crlf
            buffer.write(crlf.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加二进制形式的内容
     */
    public void addBinaryPart(String key, byte[] value) {
        // Binary parts use the key as their file name, which makes buildDisposition add a filename
        // attribute.
        writePart(key, value, binaryContentType, binaryHeader, key);
    }

    private byte[] buildDisposition(String key, String filename) {
        StringBuilder sb = new StringBuilder();
        // For example key "content" with no file name gives form-data; name="content", and key
        // "pic" as a file adds ; filename="pic".
        if (filename == null || "".equals(filename)) {// 说明是字符串参数的Disposition
            sb.append(contentDispositionHeader + "form-data; name=\"" + key
                    + "\"");
        } else {// 说明是文件的Disposition
            sb.append(contentDispositionHeader + "form-data; name=\"" + key
                    + "\"");
            sb.append("; filename=\"" + filename + "\"");
        }
        sb.append(crlf);
        return sb.toString().getBytes();
    }

    /**
     * 获取http请求消息体的长度
     */
    @Override
    public long getContentLength() {
        // Counts the bytes buffered so far by copying the buffer.
        return buffer.toByteArray().length;
    }

    // Return the content type including the boundary string
    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type",
                "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Appends the closing "--boundary--" line to the buffer before writing it out.
        String endString = "--" + boundary + "--" + crlf;
        // 写入结束标志
        buffer.write(endString.getBytes());
        outstream.write(buffer.toByteArray());
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public void consumeContent() throws IOException,
                                        UnsupportedOperationException {
        // isStreaming is false here, so this never throws and there is nothing to release.
        if (isStreaming()) {
            throw new UnsupportedOperationException(
                    "Streaming entity does not implement #consumeContent()");
        }
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(buffer.toByteArray());
    }

}
