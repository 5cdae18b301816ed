/*
 * Dialog button handler that runs the popup's action and then finishes the popup, whatever button
 * index arrives.
 */
package unnamed;

import android.content.DialogInterface;

import com.torlazo.richpush.Popup;

public final class PopupAcceptListener implements DialogInterface.OnClickListener {

	private Popup popup;

	public PopupAcceptListener(Popup popup) {

		this.popup = popup;
	}

	public void onClick(DialogInterface dialog, int which) {

		popup.openAction();
		popup.finish();
	}
}
