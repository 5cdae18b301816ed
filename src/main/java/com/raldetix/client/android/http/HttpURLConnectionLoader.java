/*
 * Performs the same multipart upload, and a plain download, through HttpURLConnection instead of a
 * raw socket, relaying progress and results to the listener. submitFormFiles copies the inherited
 * defaultHeaders onto the connection as request properties and writes the postStream body in one
 * write. It then checks for status 200 and reads the response into a buffer sized from
 * Content-Length or from a free-memory limit. downLoadFiles posts an empty request and gathers the
 * entire reply in a growable stream. Both release the connection with disconnect in finally.
 */
package com.raldetix.client.android.http;

import com.raldetix.client.android.yiyouhui.http.KeyValue;
import com.raldetix.client.android.yiyouhui.http.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.Iterator;

public class HttpURLConnectionLoader extends SimpleConnection{

	
	public HttpURLConnectionLoader(HttpConnectionListener listener,Log log) {
		super(listener,log);
	}
	
	@Override @SuppressWarnings("resource")
	public void submitFormFiles(String url,com.raldetix.client.android.http.Header parameter,FormFile[] files) {
		System.gc();
		// response buffer limit: half of the free memory, but at least 50 KB
		int tmp_mem=((int) Runtime.getRuntime().freeMemory())/2;
		if(tmp_mem<50*1024)tmp_mem=50*1024;
		final int MAX_LENGTH=tmp_mem;
		HttpURLConnection hc=null;
		InputStream input=null;
		OutputStream output=null;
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
			URL postUrl = new URL(url);
			hc=(HttpURLConnection) postUrl.openConnection();
			// This sets the process-wide default response cache to none, which affects every
			// connection in the process, not only this one.
			ResponseCache.setDefault(null);
			hc.setDoInput(true);  
			hc.setDoOutput(true);
			hc.setUseCaches(true);
			hc.setRequestMethod("POST");
			hc.setReadTimeout(TIME_OUT);
			hc.setConnectTimeout(TIME_OUT);
			byte temp_files[]=postStream(parameter,files);
			int dataLength=temp_files.length;
			defaultHeaders.add("Content-Type",MULTIPART_FORM_DATA+"; boundary="+BOUNDARY);
			defaultHeaders.add("Content-Length",String.valueOf(temp_files.length));
			// This overrides the earlier setUseCaches(true) and still comes before
			// getOutputStream, which opens the connection.
			hc.setUseCaches(false);
			
			if(listener!=null){
				listener.startUpload(defaultHeaders, dataLength);
			}
			Iterator<KeyValue> iterator=defaultHeaders.headersIterator();
			while(iterator.hasNext()){
				KeyValue kv=iterator.next();
				hc.setRequestProperty(kv.getKey(), kv.getValue());
			}
			output=hc.getOutputStream();
			output.write(temp_files);
			if(listener!=null){
				// The body goes out in a single write, so only one uploading call is made, with -1
				// in place of the byte count, percent and timing.
				listener.uploading(dataLength, -1, -1, -1);
			}
			output.close();
			output=null;
			int code=hc.getResponseCode();
			// A non-200 status returns before uploadFilish, so after startUpload the listener gets
			// either onError or uploadFilish.
			if(code!=200){
				if(listener!=null){
					listener.onError(null, "response code:"+code, code,0);
				}
				return;
			}
			if(listener!=null){
				listener.uploadFilish();
			}
			int size=hc.getContentLength();
			// An unknown size (-1) passes this check and instead gets a buffer of exactly
			// MAX_LENGTH.
			if (size>MAX_LENGTH) {
				if(listener!=null){
					listener.onError(null, "服务器响应超过了系统处理范围。", code,0);
				}
				return;
			}
			if(listener!=null){
				listener.progress(-1);
			}
			input=hc.getInputStream();
			byte[] buffer;
			int percent=0,tmp_percent=0,index=0;
			if(size!=-1){
				buffer=new byte[size];
			}else{
				buffer=new byte[MAX_LENGTH];
			}
			while(!cancel){
					// Reads at most 128 bytes at a time into the fixed buffer; once the buffer is
					// full, len is 0, read returns 0 and the loop ends.
					int len=buffer.length-index;
					if(len>128)len=128;
					int reads=input.read(buffer, index, len);
					if(reads>0){
						index+=reads;
						if(size>0){
							// Reports only when the whole-number percent changes; for example,
							// size 1000 and index 384 give 38.
							tmp_percent=(int) index*100/size;
							if(tmp_percent!=percent){
								percent=tmp_percent ;
								if(listener!=null){
									listener.receiving(size, -1, percent, -1);
								}
							}
						}else{
							// unknown length: cycle the progress in steps of 10
							tmp_percent+=1;
							// tmp_percent is reset to 0 each time, so this test holds after every
							// read and percent goes 10, 20, up to 100, then wraps to 0 instead of
							// reaching 110.
							if(tmp_percent>=1){
								tmp_percent=0;
								percent+=10;
								if(percent>100){
									percent=0;
								}
								if(listener!=null){
									listener.receiving(size, -1, percent, -1);
								}
							}
						}
						
					}else{
						break;
					}
			}
			// Bytes still available after the loop mean the buffer filled up before the reply
			// ended.
			if(!cancel&&input.available()>0){
				if(listener!=null){
					listener.onError(null, "缓冲区已满，无法继续接收数据。", code,0);
				}
				return;
			}
			if(!cancel){
				// If the byte count does not match a known size, the method reports an error
				// instead of delivering a partial body.
				if((size!=-1&&index!=size)){
					if(listener!=null){
						listener.onError(null, "服务器返回的格式不正确。", code,0);
					}
					return;
				}else{
					// Only the filled part is copied out, so the listener receives exactly index
					// bytes rather than the whole buffer.
					byte temp[]=new byte[index];
					System.arraycopy(buffer, 0, temp, 0, index);
					if(listener!=null){
						listener.receiveFilish(temp,temp.length,0);
					}
				}
			}
		}catch (Exception e) {
			// Every exception here reports code 0 with its toString text, unlike the per-type
			// codes of the socket loader.
			if(listener!=null)listener.onError(e, e.toString(), 0, 0);
		}finally{
			if(output!=null){
				try {
					output.close();
				} catch (IOException e) {
				}
			}
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if(hc!=null){
				hc.disconnect();
			}
		}

	}
	
	
	/**
	 * Sends a POST with no body and buffers the whole response. Every failure, an error status
	 * among them, is printed and reported to the listener with code 0.
	 */
	public void downLoadFiles(String url) {
		HttpURLConnection conn=null;
		try {
			URL loadUrl=new URL(url);
			conn = (HttpURLConnection)loadUrl.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			InputStream in=conn.getInputStream();
			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int pos;
			int dataLength=conn.getContentLength();
			int currentLength=0;
			long startMillisecond=System.currentTimeMillis();
			while((pos = in.read(buff)) != -1)
			{                  
				bout.write(buff, 0, pos);
            	currentLength+=pos;
            	if(listener!=null){
            		float percent=((float)currentLength/dataLength)*100;
            		listener.receiving(dataLength, currentLength,percent,(int) (System.currentTimeMillis()-startMillisecond));
            	}
			}
			if(listener!=null){
				// The second argument is the Content-Length of the reply, which can differ from
				// the number of bytes actually buffered.
				listener.receiveFilish(bout.toByteArray(), dataLength,0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(listener!=null)listener.onError(e, e.toString(), 0, 0);
		}finally{
			if(conn!=null){
				conn.disconnect();
			}
		}
	}
}
