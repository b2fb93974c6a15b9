/*
 * Starts SplashActivity as Android would and, for five seconds, runs the services it asks for and
 * drains its main looper, so the fetched content can arrive. Only after that loop does it print
 * the four dashboard entries, the HTTPService log lines and any dialog still showing. Last, it
 * draws the window's decor view into a bitmap and writes it as a PNG.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telmetra.havenhealth.R;
import com.telmetra.template3.AppTestCase;
import com.telmetra.template3.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would: SplashActivity, its main looper and the services it starts.
 * Prints what the dashboard shows and writes a screenshot to target/dashboard.png.
 * Run it with: mvn test -Dtest=StartApp (start stubs/ReferralServer.java first to load content).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// setup() runs create, start and resume, so the activity has already queued its service
		// starts and looper messages before the loop.
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		long end = System.currentTimeMillis() + 5000;
		// The loop runs for a fixed time rather than until a condition, so it never fails; the 50
		// ms sleep lets background work move on between passes.
		while (System.currentTimeMillis() < end) {
			AppTestCase.runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		int[] entries = {R.array.kButton1, R.array.kButton2, R.array.kButton3, R.array.kButton4};
		// Indexed by the number in each entry's first item, so an entry whose first item is "5"
		// prints as "BMI" followed by the rest of its items.
		String[] types = {"", "Learn", "Photos", "Why", "Referral menu", "BMI", "Video"};
		System.out.println("Dashboard menu:");
		for (int i = 0; i < entries.length; i++) {
			String[] entry = activity.getResources().getStringArray(entries[i]);
			System.out.println("  " + (i + 1) + ". " + types[Integer.parseInt(entry[0])] + " "
					+ Arrays.asList(entry).subList(1, entry.length));
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HTTPService")) {
			System.out.println("HTTPService: " + item.msg);
		}
		// getLatestAlertDialog returns null when no dialog was made, hence the check.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		}

		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/dashboard.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
