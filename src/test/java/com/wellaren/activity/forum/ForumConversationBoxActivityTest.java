/*
 * Robolectric tests of the forum conversation box screen, run against the ForumTestServer rule.
 * open() builds the screen for module 1, shrinks the fragment's page size to two rows and waits
 * for the first load task to finish. The first test covers a signed-in user's list across pages,
 * refresh, a later page that fails and is retried, and opening a conversation. The second covers a
 * guest who is sent to sign in and then writes a conversation whose result reloads the list.
 */
package com.wellaren.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oman.news.on.twitter.R;
import com.wellaren.ForumTestServer;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ForumConversationBoxActivityTest {
	@Rule public ForumTestServer server = new ForumTestServer();
	ApplicationContext app;
	ForumConversationBoxActivity activity;
	ForumConversationBoxFragment fragment;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// As built for Android 9 or later, where a screen started from the application without a new task throws.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
	}

	/** Starts the box with pages of two conversations and waits for the first load. */
	void open() throws Exception {
		// The fragment exists only after create(), so pageSize is set between create and start,
		// before the later lifecycle steps run.
		ActivityController<ForumConversationBoxActivity> controller = Robolectric.buildActivity(
				ForumConversationBoxActivity.class, new Intent().putExtra("ARG_MODULE_ID", 1L)).create();
		activity = controller.get();
		fragment = activity.fragment;
		fragment.pageSize = 2;
		controller.start().resume().visible();
		// Waits on the background load task rather than on the adapter, so a finished but empty
		// load also ends the wait.
		ForumTestServer.await(() -> fragment.loadTask.getStatus() == ForumConversationBoxFragment.ConversationLoadTask.Status.FINISHED);
	}

	/**
	 * A new view is built with no view to reuse, so the row reads the adapter's bound data whether
	 * or not the ListView has laid that position out.
	 */
	View row(int position) {
		ListView list = fragment.listView;
		return fragment.adapter.getView(position, null, list);
	}

	@Test
	public void signedInUsersConversationsShowPageByPageAndOpen() throws Exception {
		// Signed in before open(), so the first load already has a session.
		app.forumManager.signIn("alice", "alice-pass");
		open();
		// With pageSize 2 the three conversations come as a page of 2 and then a page of 1, and
		// that short page clears hasMore.
		ForumTestServer.await(() -> fragment.adapter.getCount() == 3);
		assertTrue(!fragment.hasMore);

		View first = row(0);
		assertEquals("Your market reports", ((TextView) first.findViewById(R.id.conversationtitle)).getText().toString());
		assertEquals("alice", ((TextView) first.findViewById(R.id.conversationauthor)).getText().toString());
		// Row 2 is the one row from the second page.
		assertEquals("bob", ((TextView) row(2).findViewById(R.id.conversationauthor)).getText().toString());

		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// Refresh clears the rows at once and keeps a single footer, the loading view, until pages
		// come back.
		assertEquals(0, fragment.adapter.getCount());
		assertEquals(1, fragment.listView.getFooterViewsCount());
		// Every row is on screen, so the refreshed list pages on to the short last page again.
		ForumTestServer.await(() -> fragment.adapter.getCount() == 3 && !fragment.hasMore);

		// A later page that fails, as when the server is out of reach, leaves the rows shown; a tap
		// on the loading footer opens nothing, and scrolling loads the page again.
		String serverUrl = fragment.forum.serverUrl;
		// The observer switches the server URL once the refreshed first page has put 2 rows in, so
		// only the request for the second page fails.
		fragment.adapter.registerDataSetObserver(new DataSetObserver() {
			@Override public void onChanged() {
				if (fragment.adapter.getCount() == 2) {
					fragment.forum.serverUrl = "http://127.0.0.1:1";
				}
			}
		});
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		ForumTestServer.await(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, fragment.listView.getVisibility());
		// The footer is clicked as a list item to prove it starts no screen.
		fragment.listView.performItemClick(fragment.footerView, 3, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The URL is restored before scrolling to the last row, so the retried page reaches the
		// server and brings the count back to 3.
		fragment.forum.serverUrl = serverUrl;
		fragment.listView.setSelection(2);
		ForumTestServer.await(() -> fragment.adapter.getCount() == 3);

		// Position 2 is the third row, which the test expects to carry id 501.
		fragment.listView.performItemClick(fragment.listView, 2, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("501", opened.getStringExtra("ARG_CONVERSATION_ID"));
		// setup() runs the whole lifecycle on the intent the box started, so the conversation
		// screen loads its own messages.
		ForumConversationActivity conversation = Robolectric.buildActivity(ForumConversationActivity.class, opened).setup().get();
		assertEquals("Trip plans", conversation.getTitle().toString());
		ForumTestServer.await(() -> conversation.adapter.getCount() == 1);
		assertEquals("carol: Who comes along?", conversation.adapter.getItem(0));
	}

	@Test
	public void newConversationSignsInFirstThenShowsAfterReturn() throws Exception {
		open();
		// Opening the box as a guest already shows the sign-in prompt.
		assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		// The sign-in screen is recorded on the application's shadow, not the activity's, which is
		// why setUp raises targetSdkVersion.
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		app.forumManager.signIn("carol", "carol-pass");
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		// The compose screen is started for a result, and its intent is kept so the same request
		// can be answered below.
		Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
		ForumNewConversationActivity newConversation = Robolectric.buildActivity(ForumNewConversationActivity.class, compose).setup().get();
		((EditText) newConversation.findViewById(R.id.recipient)).setText("bob");
		((EditText) newConversation.findViewById(R.id.subject)).setText("Lunch");
		newConversation.findViewById(R.id.send).performClick();
		// With the message still empty, send shows the fill-in message and nothing is sent.
		assertEquals(newConversation.getString(R.string.fill_in_all_fields), ShadowToast.getTextOfLatestToast());
		((EditText) newConversation.findViewById(R.id.message)).setText("Lunch at one?");
		newConversation.findViewById(R.id.send).performClick();
		ForumTestServer.await(newConversation::isFinishing);
		// RESULT_FIRST_USER is the code the box gets back for a sent conversation.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(newConversation).getResultCode());

		// Handing the result back makes the box reload, and the test then expects carol's three
		// conversations with "Lunch" first.
		shadowOf(activity).receiveResult(compose, Activity.RESULT_FIRST_USER, null);
		ForumTestServer.await(() -> fragment.adapter != null && !fragment.hasMore);
		assertEquals(3, fragment.adapter.getCount());
		assertEquals("Lunch", fragment.adapter.getItem(0).title);
	}
}
