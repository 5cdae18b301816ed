/*
 * Holds plain int fields shared across the SDK; a value of 0 means not yet looked up, or absent.
 */
package unnamed;

/** The SDK's view ids; LayoutResources.init fills them. */
public final class ViewIds {
	public static int wv_url;
	public static int rp_tv_title;
}
