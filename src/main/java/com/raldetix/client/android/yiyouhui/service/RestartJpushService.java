/*
 * IntentService that waits one minute on its worker thread and then asks JPush to resume push
 * delivery.
 */
package com.raldetix.client.android.yiyouhui.service;

import android.app.IntentService;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

public class RestartJpushService extends IntentService
{
	public RestartJpushService(String name)
	{
		super(name);
	}

	public RestartJpushService()
	{
		this("RestartJpushService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			// If interrupted, the wait ends early and push is still resumed.
			Thread.sleep(60000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		JPushInterface.resumePush(this);
	}

}
