/*
 * Integer codes for kinds of HTTP failure, from a generic exception (0) to a client protocol error
 * (5).
 */
package com.raldetix.client.android.http;

public class HttpException {
	public static final int EXCEPTION = 0;
	public static final int IO_EXCEPTION = 1;
	public static final int CONNECT_TIME_OUT = 2;
	public static final int SOCKET_TIME_OUT = 3;
	public static final int CONNECT_FAIL = 4;
	public static final int CLIENT_PROTOCAL_ERROR = 5;
}
