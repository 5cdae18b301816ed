/*
 * Builds multipart/form-data request bodies in memory and runs blocking HTTP GET or POST reads
 * through HttpURLConnection, collecting each response into a byte array or string. Subclasses
 * implement submitFormFiles and report progress through the listener given to the constructor. The
 * static defaultHeaders set is filled once, when the class loads, and is shared by every instance.
 * cancel() only raises the protected flag, and subclasses read it.
 */
package com.raldetix.client.android.yiyouhui.http;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

public abstract class SimpleConnection {
    protected HttpConnectionListener listener;
    protected static final String TAG = "UploadingThread";
    /**
     * Set to true by cancel(). Nothing in this class clears it, so an instance stays cancelled
     * once marked.
     */
    protected boolean cancel = false;
    /**
     * Public, static and mutable, so a change made by any caller is seen by all connections.
     */
    public static HttpMessageHeader defaultHeaders;
    public final static int DEFAULT_PORT = 80;
    public static final String DEFAULT_HTTPHOST = "http://m.host.example";
    public static final String MULTIPART_FORM_DATA = "multipart/form-data";
    public static final String BOUNDARY = "---------------------------7da38a1f5102a"; // 数据分隔线
    public final static int UNKNOW_LENGTH = -1;
    /**
     * In milliseconds (15000). Each commit method uses it for both the connect timeout and the
     * read timeout.
     */
    public final static int TIME_OUT = 15 * 1000;

    static {
        defaultHeaders = new HttpMessageHeader();
        defaultHeaders.set("Host", DEFAULT_HTTPHOST);
        defaultHeaders.set("Connection", "Keep-Alive");
        // Built from android.os.Build values, which are fixed for the device, so computing the
        // string once at class load is enough.
        defaultHeaders.set("User-Agent", "Android [brand=" + android.os.Build.BRAND + "][device="
                + android.os.Build.DEVICE + "][display=" + android.os.Build.DISPLAY + "][model="
                + android.os.Build.MODEL + "][release=" + android.os.Build.VERSION.RELEASE
                + "][sdk=" + android.os.Build.VERSION.SDK_INT + "]");
    }

    /**
     * Constructs an instance with specified parameters.
     *
     * @param listener the listener notified of connection events
     * @param log      unused
     */
    public SimpleConnection(HttpConnectionListener listener, Log log) {
        this.listener = listener;
    }

    /**
     * Writes each field part as "--BOUNDARY\r\nContent-Disposition: form-data;
     * name=\"k\"\r\n\r\nv\r\n", then each file part, then the closing delimiter. For example, one
     * field a=1 and no files give the field part followed by "--BOUNDARY--\r\n". Empty params and
     * an empty files array give only the closing delimiter.
     */
    protected static byte[] postStream(Header params, FormFile[] files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // 普通表单
        Iterator<KeyValue> headerIter;
        StringBuilder sb = new StringBuilder();// 信息头
        if (params.size() > 0) {
            headerIter = params.headersIterator();
            while (headerIter.hasNext()) {
                KeyValue entry = headerIter.next();
                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                sb.append(entry.getValue());
                sb.append("\r\n");
            }
        }
        // Uses the platform default charset, and neither names nor values are escaped.
        out.write(sb.toString().getBytes());

        // 文件
        String filename;
        String contentType;
        String tempKey;
        // The enhanced for loop needs a non-null array. getData() is called twice per file and
        // must return a non-null array.
        for (FormFile file : files) {
            StringBuilder fileBoundary = new StringBuilder();

            tempKey = "Content-Disposition: form-data;name=\"" + file.getFormName()// 信息头
                    + "\";filename=\"" + file.getFileName() + "\"\r\n";
            contentType = "Content-Type: " + file.getContentType() + "\r\n\r\n";
            fileBoundary.append("--" + BOUNDARY + "\r\n").append(tempKey).append(contentType);

            out.write(fileBoundary.toString().getBytes());
            out.write(file.getData(), 0, file.getData().length);
            out.write("\r\n".getBytes());
        }
        // The trailing "--" marks the end of the multipart body.
        byte[] endData = ("--" + BOUNDARY + "--\r\n").getBytes();
        out.write(endData);
        // Closing a ByteArrayOutputStream has no effect, so toByteArray() below still returns the
        // full body.
        out.close();
        return out.toByteArray();
    }

    /**
     * Reads the whole response into memory in 1024-byte chunks until read returns -1. Connection
     * or HTTP errors surface as IOException from getInputStream().
     */
    public static byte[] commitParameterWithGet(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(TIME_OUT);
        conn.setConnectTimeout(TIME_OUT);
        InputStream in = conn.getInputStream();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        while (true) {
            int len = in.read(buff);
            if (len == -1) break;
            bout.write(buff, 0, len);
        }
        in.close();
        return bout.toByteArray();
    }

    public static String commitParameterWithPost(URL url, String encode) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(TIME_OUT);
        conn.setConnectTimeout(TIME_OUT);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        InputStream in = conn.getInputStream();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        while (true) {
            int len = in.read(buff);
            if (len == -1) break;
            bout.write(buff, 0, len);
        }
        in.close();

        // A null or empty encode decodes with the platform default charset. Any other value must
        // name a supported charset, or toString throws UnsupportedEncodingException.
        if (encode == null || encode.length() == 0) {
            return bout.toString();
        } else {
            return bout.toString(encode);
        }
    }

    /**
     * Returns null, without reading the body, when the response has no content type or when the
     * lower-cased content type does not contain switchType. For example, "Image/JPEG" matches
     * "image", but it does not match "Image", because only the response side is lower-cased.
     */
    public static byte[] commitParameterGetSpecifiedType(URL url, String switchType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(TIME_OUT);
        conn.setConnectTimeout(TIME_OUT);
        InputStream in = conn.getInputStream();
        if (conn.getContentType() == null || !conn.getContentType().toLowerCase().contains(switchType)) {
            in.close();
            return null;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        while (true) {
            int len = in.read(buff);
            if (len == -1) break;
            bout.write(buff, 0, len);
        }
        in.close();
        return bout.toByteArray();
    }

    /**
     * Unlike the POST variant, this has no fallback for a null or empty encode, so the caller must
     * pass a charset name.
     */
    public static String commitParameterWithGet(URL url, String encode) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(TIME_OUT);
        conn.setConnectTimeout(TIME_OUT);
        InputStream in = conn.getInputStream();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        while (true) {
            int len = in.read(buff);
            if (len == -1) break;
            bout.write(buff, 0, len);
        }

        in.close();
        bout.close();
        return bout.toString(encode);
    }

    /**
     * Submits the form fields and files to the given uri.
     */
    public abstract void submitFormFiles(String uri, Header params, FormFile[] files);

    /**
     * Marks the current transmission as cancelled.
     */
    public void cancel() {
        this.cancel = true;
    }
}
