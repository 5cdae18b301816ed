/*
 * Dialog button handler that closes the dialog and then finishes the popup, without running the
 * popup's action.
 */
package unnamed;

import android.content.DialogInterface;

import com.torlazo.richpush.Popup;

public final class PopupDismissListener implements DialogInterface.OnClickListener {

	private Popup popup;
	
	public PopupDismissListener(Popup popup) {

		this.popup = popup;
	}
	
	public void onClick(DialogInterface dialog, int which) {

		dialog.dismiss();
		popup.finish();
	}
}
