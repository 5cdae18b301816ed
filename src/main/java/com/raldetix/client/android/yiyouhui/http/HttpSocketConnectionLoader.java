/*
 * Uploads form files over a raw NetworkClient socket and reads the HTTP reply by hand, reporting
 * each stage to an HttpConnectionListener. submitFormFiles checks its inputs, fills the inherited
 * defaultHeaders with Host, Content-Type and Content-Length, and writes the headers. It then
 * streams the body from memory in 1 KB chunks, parses the response header, and buffers the
 * response body into bout. Listener calls run in this order: startUpload, uploading, uploadFilish,
 * progress(-1), startReceive, receiving and receiveFilish. Any failure instead ends in a single
 * onError call carrying a numeric code.
 */
package com.raldetix.client.android.yiyouhui.http;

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

public class HttpSocketConnectionLoader extends SimpleConnection {
	
	/**
	 * This upload's own response buffer; each call replaces it before reading the response.
	 */
	public ByteArrayOutputStream bout = new ByteArrayOutputStream();
	
	public HttpSocketConnectionLoader(HttpConnectionListener listener, Log log) {
		super(listener, log);
	}
	
	@Override
	public void submitFormFiles(String url, Header formParameters, FormFile[] formFiles) {
		
		NetworkClient socket = null;
		InputStream in = null;
		OutputStream out = null;
		
		try {
			
			// These checks throw inside the try, so they are reported through onError by the catch
			// blocks, not thrown to the caller.
			if(url == null){
				throw new FileUpLoadNullPointerException(" url can not be null! ");
			}
			
			if((formFiles == null) || (formFiles != null && formFiles.length <= 0))
				throw new FileUpLoadNullPointerException("FormFile is null or length equals 0 !");
			
			if(defaultHeaders == null || defaultHeaders.size() <= 0)
				throw new FileUpLoadNullPointerException("http headers can not be null!");
			
			URL url2 = new URL(url) ;
			String host = url2.getHost() ;
			int port = -1 ;
			if(url2 != null) {
				// URL.getPort returns -1 when the URL names no port, so the inherited default is
				// used instead.
				if(url2.getPort() != -1) {
					port = url2.getPort() ;
				}else{
					port = DEFAULT_PORT ;
				}
				defaultHeaders.set("Host", host);
			}
			
			socket = new NetworkClient( host, port) ;

			socket.setConnectTimeout(TIME_OUT);
			socket.setReadTimeout(TIME_OUT);
			
			out = socket.getOutputStream();
			
			ByteArrayInputStream bInStream = null;
			int dataLength = UNKNOW_LENGTH;
			// The whole multipart body is built in memory first, so Content-Length can be set from
			// its exact size before any header is sent.
			byte[] postData = postStream(formParameters, formFiles);
			
			defaultHeaders.set("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);
			defaultHeaders.set("Content-Length", String.valueOf(postData.length));
				
			if(listener != null)
				listener.startUpload(defaultHeaders, dataLength);
			
			// The headers must be written before the loop below, because the socket carries the
			// header block and then the body bytes.
			defaultHeaders.printHeadersToStream(url2, out, true);
			
			dataLength = postData.length;
			bInStream = new ByteArrayInputStream(postData);
			
			
			long startUpTime = System.currentTimeMillis();
			int currentLen = 0;
			byte[] buff = new byte[1024];
            boolean begin = true;
            int len;
			// The cancel flag is checked before every 1 KB chunk, so cancelling stops the body
			// part-way. For example, with a 3000-byte body the second chunk gives currentLen 2048
			// and percent 2048/3000×100 ≈ 68.3.
			while(!cancel && (-1 != (len = bInStream.read(buff)))) {
                out.write(buff, 0, len) ;
                currentLen += len;
                float percent = ((float)currentLen / (float)postData.length) * 100f;
                int usedMillisecond = (int)(System.currentTimeMillis() - startUpTime);
                if(listener != null && !begin)
					listener.uploading(dataLength, currentLen, percent, usedMillisecond);
                // Clearing the flag after the first pass means the first chunk produces no
                // uploading callback; callbacks start from the second chunk.
                begin = false;
			}
			
			if(listener != null)
				listener.uploadFilish();
			
			if(listener != null)
				listener.progress(-1);
			
			in = socket.getInputStream();
			
			long startLoadTime = System.currentTimeMillis();
			
			 // get actual data
			bout = new ByteArrayOutputStream();
            currentLen = 0;
            buff = new byte[1024];
            
            HttpMessageHeader msgHeader = new HttpMessageHeader();
            // This reads the status line and headers off the stream, leaving it positioned at the
            // start of the body for the loop below.
            msgHeader.parseHeader(in);
            
            int code = msgHeader.getResponseCode();
            // A non-200 code is reported with the code itself as onError's code argument; the
            // return still runs the finally block, which closes both streams.
            if(code > 0 && code != 200){
            	if(listener != null)
            		listener.onError(null, "response code:" + code, code, 0);
            	return;
            }
            
            int length = UNKNOW_LENGTH;
            
            // A missing or non-numeric Content-Length leaves length at UNKNOW_LENGTH, and the loop
            // then reads until end of stream or cancel.
            try{
            	length = Integer.parseInt(msgHeader.findValue("Content-Length"));
            }catch(Exception error){
            }
            
            if(listener != null)
            	listener.startReceive(msgHeader, length);
            
            // With a known length, reading stops once currentLen reaches it; otherwise it runs
            // until read returns -1.
            while(!cancel && (((length > UNKNOW_LENGTH) && (currentLen < length)) || length == UNKNOW_LENGTH)  
            		&& (-1 != (len = in.read(buff)))) {
                bout.write(buff, 0, len) ;
                currentLen += len;
                int usedMillisecond = (int)(System.currentTimeMillis() - startLoadTime);
                float percent = ((float)currentLen / (float)length) * 100f;
                if(listener != null)
                	listener.receiving(length, currentLen, percent, usedMillisecond);
            }
            
            if(listener != null){
            	byte[] destBuff = null;
            	// The last read can pass the declared length. For example, with length 1500, two
            	// 1024-byte reads leave 2048 bytes in bout, so only the first 1500 are passed on,
            	// while the second argument still reports 2048.
            	if(length > 0 && bout.size() > length){
            		destBuff = new byte[length];
            		System.arraycopy(bout.toByteArray(), 0, destBuff, 0, destBuff.length);
            	}else{
            		destBuff = bout.toByteArray();
            	}
            	listener.receiveFilish(destBuff, bout.toByteArray().length, 0);
            }
			
		}catch (UnknownHostException error){
			if(listener != null)
				listener.onError(error, "UnknownHostException", 0, 0);
			error.printStackTrace();
		}catch (UnsupportedEncodingException error) {
			if(listener != null)
				listener.onError(error, "UnsupportedEncodingException", 1, 0);
			error.printStackTrace();
		}catch (ConnectTimeoutException error){
			if(listener != null)
				listener.onError(error, "ConnectTimeoutException", 2, 0);
			error.printStackTrace();
		}catch (SocketTimeoutException error){
			if(listener != null)
				listener.onError(error, "SocketTimeoutException", 3, 0);
			error.printStackTrace();
		}catch (ClientProtocolException error) {
			if(listener != null)
				listener.onError(error, "ClientProtocolException", 4, 0);
			error.printStackTrace();
		}catch (IOException error) {
			if(listener != null)
				listener.onError(error, "IOException", 5, 0);
			error.printStackTrace();
		}catch (Exception error){
			if(listener != null)
				listener.onError(error, "Exception", 5, 0);
			error.printStackTrace();
		}finally{
			if(out != null){
				try{
					out.close();
				}catch(IOException error){
				}
			}
			if(in != null){
				try{
					in.close();
				}catch(IOException error){
				}
			}
		}
	}

}
