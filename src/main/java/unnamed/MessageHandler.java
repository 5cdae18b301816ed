/*
 * Runs on the main looper whatever thread sends to it, so the web client's page callbacks can show
 * and hide richContentTypeView's progress dialog on the UI thread. Message codes other than the
 * two constants are ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torlazo.richpush.richContentTypeView;

/** Shows and hides richContentTypeView's progress dialog on the main thread. */
public final class MessageHandler extends Handler {
	public static final int SHOW_PROGRESS = 1;
	public static final int DISMISS_PROGRESS = 2;

	public MessageHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == SHOW_PROGRESS) {
			richContentTypeView.showProgressDialog(richContentTypeView.instance);
		} else if (msg.what == DISMISS_PROGRESS) {
			richContentTypeView.dismissProgressDialog();
		}
	}
}
