/*
 * Builds and sends plain HTTP requests for an upload client. A shared default header set is filled
 * once in a static block, and postStream assembles a multipart/form-data body from text parameters
 * and files. Several static helpers open an HttpURLConnection, apply the same timeouts, and read
 * the whole response into memory. Subclasses supply submitFormFiles and use the listener given to
 * the constructor.
 */
package com.raldetix.client.android.http;

import com.raldetix.client.android.yiyouhui.http.HttpMessageHeader;
import com.raldetix.client.android.yiyouhui.http.KeyValue;
import com.raldetix.client.android.yiyouhui.http.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

public abstract class SimpleConnection {
	public static final int DEFAULT_PORT = 80;
	public static final int UNKNOW_LENGTH = -1;
	public static final String DEFAULT_HTTPHOST = "http://m.app.example";
	/**
	 * Milliseconds; every helper below applies it to both the connect and the read timeout, so a
	 * stalled server fails after 15 seconds in either phase.
	 */
	public static final int TIME_OUT = 15000;
	/** 数据传输头类型 */
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	/** 用户数据分割线 */
	public static final String BOUNDARY = "---------------------------7da38a1f5102a";
	protected static final String TAG = "UploadingThread";
	protected HttpConnectionListener listener;

	/**
	 * Static and mutable, so a single instance is shared by all connections and a change made
	 * anywhere is seen everywhere.
	 */
	public static HttpMessageHeader defaultHeaders = new HttpMessageHeader();
	static {
		defaultHeaders.set("Host", DEFAULT_HTTPHOST);
		defaultHeaders.set("Connection", "Keep-Alive");
		// Each Build field is wrapped as [name=value] after the word Android, so brand, device,
		// display, model, release and SDK level travel in one header.
		defaultHeaders.set("User-Agent", "Android [brand=" + android.os.Build.BRAND
+ "][device=" + android.os.Build.DEVICE
+ "][display=" + android.os.Build.DISPLAY
+ "][model=" + android.os.Build.MODEL
+ "][release=" + android.os.Build.VERSION.RELEASE
+ "][sdk=" + android.os.Build.VERSION.SDK_INT + "]");
	}

	public SimpleConnection(
			HttpConnectionListener listener, Log log){
		this.listener = listener;
	}
	
	protected boolean cancel = false;
	
	/**
	 * 生成POST请求用的数据
	 * @param p
	 * 			要提交的参数
	 * @param files
	 * 			要上传的文件
	 * @return 请求体数据
	 * @throws IOException
	 */
	protected static byte[] postStream(Header p, FormFile[] files)throws IOException{
		// Both p and files must be non-null, though files may be empty. With one parameter a=1 and
		// no files the body is --BOUNDARY CRLF, the Content-Disposition line naming a, a blank
		// line, 1 CRLF, then --BOUNDARY-- CRLF.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StringBuilder sb = new StringBuilder();
		if(p.size() > 0){
			for (Iterator<KeyValue> iter = p.headersIterator(); iter.hasNext();) {
				KeyValue header = (KeyValue) iter.next();
				sb.append("--");
				sb.append(BOUNDARY);
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"" + header.getKey() + "\"\r\n\r\n");
				sb.append(header.getValue());
				sb.append("\r\n");
			}
		}
		// All text parts are written at once before any file, so every parameter precedes every
		// file in the body; getBytes uses the platform default charset.
		baos.write(sb.toString().getBytes());
		for (FormFile item : files) {
			String formFile = "Content-Disposition: form-data;name=\""
					+ item.getFormName() + "\";filename=\""
					+ item.getFileName() + "\"\r\n";
			String fileHead = "Content-Type: " + item.getContentType()
					+ "\r\n\r\n";
			sb = new StringBuilder();
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append(formFile);
			sb.append(fileHead);
			baos.write(sb.toString().getBytes());
			baos.write(item.getData(), 0, item.getData().length);
			baos.write("\r\n".getBytes());
		}
		// The closing delimiter is the boundary followed by -- and must be written last, after
		// every part, to end the multipart body.
		byte[] end_data = ("--" + BOUNDARY + "--" + "\r\n").getBytes();
		baos.write(end_data);
		baos.close();
		return baos.toByteArray();
	}

	public abstract void submitFormFiles(String url, Header p, FormFile[] files);

	/**
	 * Reads the response in 1024-byte chunks until read returns -1, then returns all the bytes; an
	 * error status makes getInputStream throw IOException.
	 */
	public static byte[] commitParameterWithGet(URL url)throws IOException{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(TIME_OUT);
		conn.setConnectTimeout(TIME_OUT);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		while (true) {
			int pos = in.read(buff);
			if (pos != -1) {
				bout.write(buff, 0, pos);
			} else {
				break;
			}
		}
		in.close();
		return bout.toByteArray();
	}
	/**
	 * Sends a POST without writing a request body and decodes the reply; a null or empty charset
	 * falls back to the platform default.
	 */
	public static String commitParameterWithPost(URL url, String charset)throws IOException{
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
			int pos = in.read(buff);
			if (pos != -1) {
				bout.write(buff, 0, pos);
			} else {
				break;
			}
		}
		in.close();
		if(charset == null || charset.length() == 0){
			return bout.toString();
		}else{
			return bout.toString(charset);
		}
	}
	public static byte[] commitParameterGetSpecifiedType(URL url, String type)throws IOException{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(TIME_OUT);
		conn.setConnectTimeout(TIME_OUT);
	    InputStream in = conn.getInputStream();
	    // The content type is lowercased but type is not, so type must be lowercase to match; for
	    // example image matches Image/PNG, while a missing header or a mismatch closes the stream
	    // and returns null.
	    if(conn.getContentType() != null && conn.getContentType().toLowerCase().contains(type)){
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			while (true) {
				int pos = in.read(buff);
				if (pos != -1) {
					bout.write(buff, 0, pos);
				} else {
					break;
				}
			}
			in.close();
			return bout.toByteArray();
		}else{
			// 内容类型不匹配
			in.close();
			return null;
		}
	}
	public static String commitParameterWithGet(URL url, String charset)throws IOException{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(TIME_OUT);
		conn.setConnectTimeout(TIME_OUT);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		while (true) {
			int pos = in.read(buff);
			if (pos != -1) {
				bout.write(buff, 0, pos);
			} else {
				break;
			}
		}
		in.close();
		bout.close();
		// Unlike the POST variant, there is no fallback here: charset is passed straight to
		// toString.
		return bout.toString(charset);
	}

	public void cancel(){
		cancel = true;
	}
}
