/*
 * A JUnit rule that starts a forum server before each test and stops it afterwards. The server is
 * seeded from forum-seed.tsv and listens on the port taken from the app's server URL setting, so
 * the app's requests reach it unchanged. await lets tests wait for work that finishes off the main
 * thread.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import com.oman.news.on.twitter.R;
import com.wellaren.context.ApplicationContext;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.forum.ForumServer;

/** Runs the stand-in forum server, freshly seeded, on the port of the app's settings for each test. */
public class ForumTestServer extends ExternalResource {
	public ForumServer server;

	@Override
	protected void before() throws Exception {
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		server = new ForumServer(ForumServer.class.getResourceAsStream("/forum-seed.tsv"));
		// Uri.getPort returns -1 when the URL names no port.
		server.start(Uri.parse(app.getString(R.string.setting_module_server_url)).getPort());
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Runs the main looper (its clock too, for layout frames) until the condition holds, for tasks that finish on a worker thread. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The loop runs at most 500 rounds of 10 ms of real sleep plus 20 ms of looper time, which
		// is about 5 s of wall time and 10 s of looper time.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// The condition is checked once more, so one met in the last round still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
