/*
 * Unchecked exception carrying a message; handlers for NullPointerException also catch it.
 */
package com.raldetix.client.android.yiyouhui.http;

/**
 * 上传文件时找不到文件的时候抛出的异常
 * 
 */
public class FileUpLoadNullPointerException extends NullPointerException {

    private static final long serialVersionUID = 1L;
    
    public FileUpLoadNullPointerException(String detailMessage) { 
        super(detailMessage); 
    } 
}
