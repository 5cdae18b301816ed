/*
 * Plain stand-in for the WeChat SDK's WXWebpageObject: the web page a shared message links to.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {

	public String webpageUrl;
}
