package com.telmetra.template3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.telmetra.havenhealth.R;
import stubs.ReferralServer;
import com.telmetra.template3.data.Globals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a test with the server stand-in up on this machine (stubs/hosts points the app's host at
 * it) and does the host's part: runs the services that the app starts and its main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ReferralServer server;
	private static int servicesStarted;

	@Before
	public void startServer() throws Exception {
		Globals.xmlFeedItems = new ArrayList<>();
		Globals.galleryList = null;
		servicesStarted = 0;
		server = ReferralServer.start(80, Paths.get("stubs/site"), app().getResources().getStringArray(R.array.kEncryptionKey)[0]);
	}

	/** Lets each fetch that the test started end first, so that none runs on into the next test. */
	@After
	public void stopServer() throws Exception {
		waitFor(() -> shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "ActionFinished".equals(i.getAction())).count() >= servicesStarted);
		if (server != null) {
			server.stop();
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts, as Android would, each service that the app asked for since the last call. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			servicesStarted++;
		}
	}

	/** Runs the main looper and the started services until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 10 s");
			}
			Thread.sleep(20);
		}
	}
}
