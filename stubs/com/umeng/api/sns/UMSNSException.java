/*
 * Plain stand-in for the legacy Umeng SNS SDK's error type (a sign-in/share service, not
 * rebuilt). UMSnsService hands it to the caller's listener or throws it when no account is bound.
 */
package com.umeng.api.sns;

public class UMSNSException extends Exception {

	public UMSNSException(String message) {
		super(message);
	}
}
