/*
 * A NullPointerException subtype carrying only a message, so a catch block can tell it apart from
 * other NullPointerExceptions.
 */
package com.raldetix.client.android.http;

/**
 * 
 * @ClassName: FileUpLoadNullPointerException
 * @Description:文件数据为空时抛出的异常
 * 
 */
public class FileUpLoadNullPointerException extends NullPointerException {

	private static final long serialVersionUID = 1L;

	public FileUpLoadNullPointerException(String s) {
		super(s);
	}

}
