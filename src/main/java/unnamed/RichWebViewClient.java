/*
 * Keeps http and https pages inside the WebView and hands every other scheme to the system. Page
 * start and page finish each send one message to richContentTypeView.handler, to show and to
 * dismiss the progress dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torlazo.richpush.richContentTypeView;

/**
 * Web pages stay in the view with a progress dialog while loading; other links (tel:, market:...)
 * go to the system.
 */
public final class RichWebViewClient extends WebViewClient {
	private Activity activity;

	public RichWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String scheme = Uri.parse(url).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			// Returning false lets the WebView load the page itself. A url with no scheme gets
			// null here and goes to the system below.
			return false;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// When no app takes the link it is only logged; true is still returned, so the WebView
			// does not try to load it.
			Logger.info("RichWebViewClient", "no activity for " + url);
		}
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		richContentTypeView.handler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		richContentTypeView.handler.sendEmptyMessage(MessageHandler.DISMISS_PROGRESS);
	}
}
