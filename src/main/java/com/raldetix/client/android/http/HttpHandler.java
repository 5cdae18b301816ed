package com.raldetix.client.android.http;

import android.os.Handler;
import android.os.Message;

/**
 * The Class HttpHandler.
 */
public class HttpHandler extends Handler
{
	/** The callback. */
    private Callback callback;

	/** The http on start. */
	static final int HTTP_ON_START = 1;
	
	/** The http on error. */
	static final int HTTP_ON_ERROR = 2;
	
	/** The http on finish. */
	static final int HTTP_ON_FINISH = 3;
	
	/** The http on progress. */
	static final int HTTP_ON_PROGRESS = 4;
	
	/** The http on set size. */
	static final int HTTP_ON_SETSIZE= 5;

    /**
     * Instantiates a new http handler.
     */
    public HttpHandler()
    {

    }
    /**
     * Instantiates a new http handler.
     *
     * @param callback the callback
     */
    public HttpHandler(Callback callback)
    {
        this.callback = callback;
    }
    /**
     * Sets the callback.
     * 
     * @param callback
     *            the new callback
     */
    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg)
    {

            // callback must be set before any message arrives. The no-argument constructor leaves
            // it null, and every handled what value calls it.
            switch (msg.what)
            {
                case HTTP_ON_PROGRESS:
                	callback.onProgress(msg.arg1);
                 break;
                case HTTP_ON_ERROR:
                	// For errors, arg1 carries the code and obj must be a String, or the cast
                	// throws ClassCastException.
                	callback.onError(msg.arg1, (String) msg.obj);
                break;
                case HTTP_ON_START:
                	 callback.onStart(msg.arg1);
                break;
                case HTTP_ON_FINISH:
                    // obj must be a byte array, and arg1 is passed on as its size.
                    callback.onFinish((byte[]) msg.obj, msg.arg1);
                break;
                case HTTP_ON_SETSIZE:
                	 callback.onSetSize(msg.arg1);
                break;
                default:
                	// Unknown what values are ignored and never reach callback.
                	break;
            }
        
    }

    /**
     * The Interface Callback.
     */
    public static interface Callback
    {

        /**
         * On error.
         *
         * @param code
         *            the code
         * @param method
         *            the method
         */
        public void onError(int code, String method);

        /**
         * On finish.
         *
         * @param buffer
         *            the buffer
         * @param size
         *            the size
         */
        public void onFinish(byte[] buffer, int size);

        /**
         * On start.
         *
         * @param code the code
         */
        public void onStart(int code);

        /**
         * On progress.
         *
         * @param pencent the pencent
         */
        public void onProgress(int pencent);
        
        /**
         * On set size.
         *
         * @param size the size
         */
        public void onSetSize(int size);
    }
}
