package unnamed;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Mutable holder for an intent, its PendingIntent and a handled flag.
 */
public final class IntentHolder {
	public boolean handled = false;
	public PendingIntent pendingIntent = null;
	public Intent intent = null;
}
