/*
 * Replaces the platform's sandbox-activity check with one that answers no for every intent, so
 * starting embedded activities never asks for a system context that the test runtime cannot
 * provide.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host shim: this host runs no SDK sandbox, so no activity is a sandbox activity. Robolectric's
 * ActivityThread has no system context to ask, which breaks the activities an ActivityGroup
 * (MainActivity) embeds.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class NoSdkSandbox {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// The context and intent are ignored: no intent is ever treated as a sandbox activity.
		return false;
	}
}
