/*
 * Uploads a multipart form over a raw NetworkClient socket, then reads the HTTP response from that
 * same socket, reporting each stage to the listener. submitFormFiles checks its inputs and sets
 * Host, Content-Type and Content-Length in the inherited defaultHeaders. It writes those headers,
 * then copies the body built by postStream in 1024-byte chunks for as long as the inherited cancel
 * flag stays clear. The response header is parsed from the socket's input stream, and the body is
 * collected into the public bout field before receiveFilish is called. Failures become onError
 * calls whose third argument tells the exception type apart.
 */
package com.raldetix.client.android.http;

import com.raldetix.client.android.yiyouhui.http.HttpMessageHeader;
import com.raldetix.client.android.yiyouhui.http.Log;
import com.raldetix.client.android.yiyouhui.http.NetworkClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class HttpSocketConnectionLoader extends SimpleConnection{

	
	public HttpSocketConnectionLoader(HttpConnectionListener listener,Log log) {
		super(listener,log);
	}

	/**
	 * This upload's own response buffer; each response read replaces it with a new buffer.
	 */
	public ByteArrayOutputStream bout =new ByteArrayOutputStream(); 
	@Override @SuppressWarnings("resource")
	public void submitFormFiles(String url,com.raldetix.client.android.http.Header parameter,FormFile[] files) {
		OutputStream out=null;
		InputStream in=null; 
		try {
			if(url==null){
				throw new FileUpLoadNullPointerException(" url can not be null! ");
			}
			if((files==null||files.length<=0)){
				throw new FileUpLoadNullPointerException("FormFile is null or length equals 0 !");
			}
			if((defaultHeaders==null||defaultHeaders.size()<=0)){
				throw new FileUpLoadNullPointerException("http headers can not be null!");
			}
			// Without an explicit port in the URL the inherited DEFAULT_PORT is used, and Host is
			// taken from the URL so the written request names the server the socket connects to.
			URL postUrl = new URL(url);
			String server = postUrl.getHost();  
	        int port=-1;
			if(postUrl!=null){
				if(postUrl.getPort()!=-1){
					port=postUrl.getPort();
				}else{
					port=DEFAULT_PORT;
				}
				defaultHeaders.set("Host",server);
			}
			
			NetworkClient socket=new NetworkClient(server,port); 
			socket.setConnectTimeout(TIME_OUT);  
			socket.setReadTimeout(TIME_OUT);  
			out=socket.getOutputStream(); 
			int dataLength=-1;
			// The whole body is built in memory first so that its exact size can go into
			// Content-Length before any header is sent.
			byte temp_files[]=postStream(parameter,files);
			defaultHeaders.set("Content-Type",MULTIPART_FORM_DATA+"; boundary="+BOUNDARY);
			defaultHeaders.set("Content-Length",String.valueOf(temp_files.length));
						
			if(listener!=null){
				listener.startUpload(defaultHeaders, dataLength);
			}
			// The headers must be on the stream before the body bytes that the loop below writes.
			defaultHeaders.printHeadersToStream(postUrl, out, true);
			dataLength=temp_files.length;
			ByteArrayInputStream bInStream=new ByteArrayInputStream(temp_files);
			
			
			long startUpTime=System.currentTimeMillis();
			int currentLen=0;
	        byte[] buff = new byte[1024];
	        // begin suppresses the uploading callback for the first chunk only; for example, a
	        // 2500-byte body reports after the second chunk (2048, 81.92%) and the third (2500,
	        // 100%).
	        boolean begin=true;
			while(!cancel){
				int len = bInStream.read(buff);
				float percent=0F;
				int usedMillisecond=0;
				if(-1 != len){
	            	out.write(buff, 0, len);
	            	currentLen+=len;
	            	percent=((float)currentLen/temp_files.length)*100;
	            	usedMillisecond=(int) (System.currentTimeMillis()-startUpTime);
	            	if(listener!=null&&!begin){
	            		listener.uploading(dataLength, currentLen,percent, usedMillisecond);
	            	}
	            	begin=false;
				}else{
					break;
				}
			}
			if(listener!=null){
				listener.uploadFilish();
			}
			// progress(-1) follows the end of sending and comes before the response is awaited.
			if(listener!=null){
				listener.progress(-1);
			}
			in=socket.getInputStream();
			long startLoadTime=System.currentTimeMillis();
			bout=new ByteArrayOutputStream();
			currentLen=0;
			buff = new byte[1024*1];
			HttpMessageHeader header=new HttpMessageHeader(); 
			header.parseHeader(in);
			int code=header.getResponseCode();
			// Only a positive status other than 200 aborts; a parsed code of 0 or less goes on to
			// read the body.
			if(code>0&&code!=200){
				if(listener!=null){
					listener.onError(null,"response code:"+code, code, 0);
				}
				return;
			}
			// A missing or non-numeric Content-Length leaves -1, which makes the loop below read
			// until the end of the stream.
			int length=-1;
			try {
				length=Integer.parseInt(header.findValue("Content-Length"));
			} catch (Exception e) {
			}
			if(listener!=null){
				listener.startReceive(header, length);
			}
			// read until Content-Length bytes arrived, or until the stream ends when the length is unknown
			while(!cancel&&(length>-1&&currentLen<length||length==-1)){
				int len = in.read(buff);
				float percent=0F;
				int usedMillisecond=0;
				if(-1 != len){
	            	bout.write(buff, 0, len);
	            	currentLen+=len;
	            	usedMillisecond=(int) (System.currentTimeMillis()-startLoadTime);
	            	percent=((float)currentLen/length)*100;
	            	if(listener!=null){
	            		listener.receiving(length, currentLen,percent, usedMillisecond);
	            	}
				}else{
					break;
				}
			}
			if(listener!=null){
				byte[] destBuff = null;
				// A read can overshoot the declared length, so the surplus is cut off, but the
				// untrimmed size is still passed: length 1000 with 1024 bytes buffered delivers
				// 1000 bytes and reports 1024.
				if(length>0&&(bout.size()>length)){
					destBuff=new byte[length];
					System.arraycopy(bout.toByteArray(), 0, destBuff, 0, destBuff.length);
				}else{
					destBuff=bout.toByteArray();
				}
				listener.receiveFilish(destBuff,bout.toByteArray().length,0);
			}
		} catch (UnknownHostException e) {
			if(listener!=null)listener.onError(e,"UnknownHostException", 0, 0);
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			if(listener!=null)listener.onError(e,"UnsupportedEncodingException", 1, 0);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			if(listener!=null)listener.onError(e,"ConnectTimeoutException", 2, 0);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			if(listener!=null)listener.onError(e,"SocketTimeoutException", 3, 0);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			if(listener!=null)listener.onError(e,"ClientProtocolException",4, 0);
			e.printStackTrace();
		} catch (IOException e) {
			if(listener!=null)listener.onError(e,"IOException", 5, 0);
			e.printStackTrace();
		} catch (Exception e) {
			if(listener!=null)listener.onError(e,"Exception", 5, 0);
			e.printStackTrace();
		} finally{
			// Close failures are ignored so that one stream's cleanup cannot stop the other from
			// being closed.
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			
		}

	}
}
