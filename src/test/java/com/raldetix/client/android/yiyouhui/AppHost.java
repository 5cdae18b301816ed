/*
 * Drives the app the way a launcher would, under Robolectric with native graphics. launch() builds
 * each activity from the intent the previous screen started, starts any services that screen
 * queued, idles the main looper and saves the drawn screen as a PNG through save(). It follows
 * getNextStartedActivity until MainActivity is reached, four screens have passed or nothing more
 * was started. The whole chain then runs a second time in the same application. runStartedServices
 * drains the application shadow's queue of started services, so it has to run after each
 * activity's setup.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see the README): Robolectric is the app's host here. Like the launcher it
 * creates SplashActivity in the manifest's application (pointed at the local server by HostedApp),
 * lets the handlers run, follows each screen the app starts until the main screen is up, prints
 * each one and saves a PNG of it to target/screens/. Then it starts the app a second time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	/**
	 * Counts screenshots across both starts so file names keep rising, for example
	 * 1-SplashActivity.png then 2-..., and the second start never overwrites the first start's
	 * files.
	 */
	private int shot;

	@Test
	public void launch() throws Exception {
		System.out.println("server: " + HostedApp.server().getBaseUrl());
		for (int start = 1; start <= 2; start++) {
			System.out.println("start " + start);
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
			// At most four screens per start; a null intent, meaning the last screen started
			// nothing, also ends the chain.
			for (int screen = 0; screen < 4 && intent != null; screen++) {
				// The next class is read from the intent's component name, so only explicit
				// intents can be followed; asSubclass throws at once if that class is not an
				// Activity.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				// Services queued during setup are started before idling, so work they post to the
				// main looper runs in the same idle.
				runStartedServices();
				// Runs main-looper tasks due within two seconds of simulated time, so delayed
				// handlers posted that far ahead fire before the screen is captured.
				ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
				System.out.println("  screen: " + type.getSimpleName() + " -> " + save(activity));
				if (activity instanceof MainActivity) {
					// The page over the camera preview (Robolectric's WebView draws no page).
					System.out.println("  page: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.main_webview)).getLastLoadedUrl());
					break;
				}
				// Pops the activity this screen started, or null if it started none.
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		}
	}

	/** The host starts each service the app asked for. */
	static void runStartedServices() throws Exception {
		Intent intent;
		// Loops until the queue is empty, so a service started by another service's startCommand
		// is picked up in the same pass.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			System.out.println("  service: " + type.getSimpleName() + " " + intent.getStringExtra("action"));
			// Runs create() and then one onStartCommand with flags 0 and start id 1; the service
			// is not destroyed afterwards.
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}

	private String save(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A view that was never laid out measures 0; max(1, ...) keeps createBitmap from throwing
		// on a zero width or height.
		int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The result of mkdirs is not checked; it returns false when the folder already exists.
		dir.mkdirs();
		// Pre-increment, so the first file is numbered 1.
		File file = new File(dir, (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
}
