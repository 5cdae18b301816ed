/*
 * Looks up layout and view ids by name at run time and keeps them in static fields. Each field
 * stays 0 until init runs, and it is also 0 for any name the host app lacks.
 */
package unnamed;

import android.content.Context;

/**
 * The SDK's layouts (and, through ViewIds, its view ids), found by name in the host app's
 * resources.
 */
public final class LayoutResources {
	public static int richpush;
	public static int activity_main;

	public static void init(Context context) {
		richpush = find(context, "richpush", "layout");
		activity_main = find(context, "hpe_activity_main", "layout");
		ViewIds.wv_url = find(context, "wv_url", "id");
		ViewIds.rp_tv_title = find(context, "rp_tv_title", "id");
	}

	private static int find(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
