/*
 * Robolectric tests of the forum sign-in screen for module 1 against the ForumTestServer rule.
 * signIn() fills the name and password fields and taps the button. One test checks that a good
 * sign-in finishes the screen, leaves the module signed in and stores credentials that sign in
 * again. The other checks that an empty field or a wrong password only shows a message.
 */
package com.wellaren.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.oman.news.on.twitter.R;
import com.wellaren.ForumTestServer;
import com.wellaren.context.ApplicationContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import core.common.data.forum.ForumModule;

@RunWith(RobolectricTestRunner.class)
public class ForumSignInActivityTest {
	@Rule public ForumTestServer server = new ForumTestServer();
	ForumSignInActivity activity;
	ApplicationContext app;
	ForumModule module;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(ForumSignInActivity.class,
				new Intent().putExtra("ARG_MODULE_ID", 1L)).setup().get();
		// The application context is taken from the screen, so the test and the screen share one
		// forum manager and credential store.
		app = activity.appContext;
		module = app.forumManager.getModule(1);
	}

	void signIn(String name, String password) {
		((EditText) activity.findViewById(R.id.user_name)).setText(name);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.sign_in).performClick();
	}

	@Test
	public void signInLeavesModuleSignedInAndStoresWhatSignsInAgain() throws Exception {
		signIn("alice", "alice-pass");
		ForumTestServer.await(activity::isFinishing);

		assertTrue(module.isSignedIn());
		assertEquals("alice", module.account.get("username"));
		assertEquals("alice", app.credentialStore.getUserName(module));

		// Clearing the session and the account leaves only the stored values, so the next sign-in
		// proves they suffice.
		app.forumManager.session = null;
		module.account = null;
		assertTrue(app.forumManager.signIn(app.credentialStore.getUserName(module), app.credentialStore.getUserId(module)).success);
		assertTrue(module.isSignedIn());
	}

	@Test
	public void wrongPasswordOrEmptyFieldShowsMessageAndStays() throws Exception {
		// An empty password is rejected before any request, so the toast is checked without
		// waiting.
		signIn("alice", "");
		assertEquals(activity.getString(R.string.fill_in_all_fields), ShadowToast.getTextOfLatestToast());

		signIn("alice", "wrong");
		// The wrong password is answered in the background, so the test waits for the second
		// toast.
		ForumTestServer.await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(module.isSignedIn());
		// A failed sign-in stores no user name.
		assertEquals(null, app.credentialStore.getUserName(module));
	}
}
