package com.raldetix.client.android.yiyouhui;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host shim: Robolectric's own TabHost and TabActivity stand-ins keep tabs in a list and start no
 * tab content; this host runs the platform's TabHost and TabActivity instead (the tab home,
 * NewTabActivity, embeds its screens through them).
 */
public class PlatformTabs {

	/**
	 * Extending ShadowViewGroup keeps the ordinary view-group shadow while adding no tab logic of
	 * its own.
	 */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}
}
