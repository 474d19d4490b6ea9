/*
 * Drives MainActivity end to end against the test forum server. Each test opens a topic list in
 * one display mode through intent extras, waits for it to load, and checks rows, navigation,
 * paging, refresh, subscription, sharing and posting. open, loaded and rows form the shared path;
 * rows turns adapter items into forum names or topic ids so that expectations read as short lists.
 */
package com.wellaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.oman.news.on.twitter.R;
import com.wellaren.ForumTestServer;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.FragmentManager;
import core.common.data.forum.ForumListItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The rule restarts and reseeds the server for every test, so changes such as a new topic do
	 * not carry over between tests.
	 */
	@Rule public ForumTestServer server = new ForumTestServer();
	ApplicationContext app;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// As built for Android 9 or later, where a screen started from the application without a new task throws.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
	}

	/**
	 * Each call builds a new activity and replaces the field. The topic list is found in the child
	 * frame of the content fragment.
	 */
	ForumTopicFragment open(String mode, String key, String value) throws Exception {
		Intent intent = new Intent().putExtra("ARG_DISPLAY_MODE", mode).putExtra(key, value);
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
		return loaded(children().findFragmentById(R.id.forum_topic_root_frame));
	}

	FragmentManager children() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager();
	}

	/** Presses back and checks that the activity handed it on rather than finishing. */
	void back() {
		// idle runs the pending fragment transactions, so the back stack has already popped when
		// the checks run.
		activity.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
	}

	static ForumTopicFragment loaded(Object fragment) throws Exception {
		ForumTopicFragment topics = (ForumTopicFragment) fragment;
		// The list counts as ready once a load task has been created and none is running, meaning
		// the first page is in.
		ForumTestServer.await(() -> topics.loadTask != null && !topics.loading);
		return topics;
	}

	static List<String> rows(ForumTopicFragment fragment) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < fragment.adapter.getCount(); i++) {
			ForumListItem item = fragment.adapter.getItem(i);
			// Forum rows give their name and topic rows their id, for example "News" or "104".
			rows.add(item.type == ForumListItem.ItemType.Forum ? item.forumName : item.topicId);
		}
		return rows;
	}

	/** Scrolls to the end once the first page is in and waits for the short last page of forum 14. */
	static void pageToEnd(ForumTopicFragment fragment) throws Exception {
		// Forum 14 holds 25 topics. The first page brings 20, a selection past the last row
		// triggers the remaining 5, and after that hasMore is false.
		ForumTestServer.await(() -> fragment.adapter.getCount() >= 20 && !fragment.loading);
		fragment.listView.setSelection(fragment.adapter.getCount());
		ForumTestServer.await(() -> fragment.adapter.getCount() == 25 && !fragment.loading);
		assertFalse(fragment.hasMore);
	}

	int subscribedTopicCount() {
		try {
			// Asks the forum manager for module 1's subscribed topics; any failure fails the test.
			return app.forumManager.getSubscribedTopics(1, 0, 20).size();
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	@Test
	public void browseSignsInFromStoredCredentialsListsAnnouncementsAndStickyFirstAndPages() throws Exception {
		// Saved credentials are enough, because the list signs in while it opens.
		app.credentialStore.save(app.forumManager.getModule(1), "alice", "alice-pass");
		ForumTopicFragment fragment = open("Browse", "ARG_FORUM_ID", "11");
		assertTrue(fragment.forum.isSignedIn());
		// Topics 101 and 100 come ahead of the rest, as the test name says announcements and
		// sticky topics do.
		assertEquals(List.of("101", "100", "104", "103", "102"), rows(fragment));

		// List position 1 is adapter row 0, topic 101, just below the header row. As an
		// announcement, it opens its /announcement/ address.
		fragment.listView.performItemClick(fragment.listView, 1, 0);
		assertEquals(app.getString(R.string.setting_module_site_url) + "/announcement/101",
				shadowOf(activity).getNextStartedActivity().getDataString());

		fragment = open("Browse", "ARG_FORUM_ID", "14");
		// Only the first page of 20 is shown before any scrolling.
		assertEquals(20, fragment.adapter.getCount());
		// A tap on the loading footer opens nothing.
		fragment.listView.performItemClick(fragment.footerView, 21, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A page that fails, as when the server is out of reach, leaves the rows shown, and scrolling loads it again.
		String serverUrl = fragment.forum.serverUrl;
		// Port 1 on the loopback address makes the next page request fail, which shows the
		// standard error toast.
		fragment.forum.serverUrl = "http://127.0.0.1:1";
		fragment.listView.setSelection(fragment.adapter.getCount());
		ForumTestServer.await(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, fragment.listView.getVisibility());
		// Once the address is restored, the same scroll retries the failed page.
		fragment.forum.serverUrl = serverUrl;
		pageToEnd(fragment);

		// A refresh, from a pull or the menu, reloads the first page and pages again, its loading footer back.
		fragment.onRefresh();
		// pageIndex drops to -1 at once, before the first page arrives.
		assertEquals(-1, fragment.pageIndex);
		assertEquals(1, fragment.listView.getFooterViewsCount());
		pageToEnd(fragment);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The menu refresh empties the adapter straight away.
		assertEquals(0, fragment.adapter.getCount());
		pageToEnd(fragment);

		// Scrolling up hides both the toolbar and the floating button, and scrolling down shows
		// both again.
		fragment.onUpOrCancelMotionEvent(ScrollState.UP);
		assertFalse(activity.isToolbarVisible());
		assertTrue(fragment.fab.isHidden());
		fragment.onUpOrCancelMotionEvent(ScrollState.DOWN);
		assertTrue(activity.isToolbarVisible());
		assertFalse(fragment.fab.isHidden());
	}

	@Test
	public void eachModeListsItsTopicsAndSearchOpensMatches() throws Exception {
		// Timeline needs no user; only its three newest ids are checked.
		assertEquals(List.of("106", "105", "104"), rows(open("Timeline", "ARG_USER_NAME", null)).subList(0, 3));
		assertEquals(List.of("106", "103", "101"), rows(open("StartedBy", "ARG_USER_NAME", "bob")));
		// RepliedBy takes a user id rather than a name.
		assertEquals(List.of("104"), rows(open("RepliedBy", "ARG_USER_ID", "3")));

		// The next three modes need a signed-in account.
		app.forumManager.signIn("alice", "alice-pass");
		assertEquals(List.of("104", "103", "100"), rows(open("Participated", "ARG_USER_NAME", "alice")));
		assertEquals(List.of("106", "105", "102", "14-25"), rows(open("Unread", "ARG_USER_NAME", null)).subList(0, 4));
		ForumTopicFragment subscribed = open("Subscribed", "ARG_USER_NAME", null);
		// Subscribed lists the subscribed forums before the topics.
		assertEquals(List.of("News", "Market", "104"), rows(subscribed));

		// Back from an opened forum, or from the browser, returns to where it was opened from.
		subscribed.listView.performItemClick(subscribed.listView, 2, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(20, loaded(children().findFragmentById(R.id.forum_topic_root_frame)).adapter.getCount());
		back();
		// Back returns the very same fragment instance, not a new one.
		assertSame(subscribed, children().findFragmentById(R.id.forum_topic_root_frame));

		// Position 1, News, opens the browser over the list instead.
		subscribed.listView.performItemClick(subscribed.listView, 1, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ForumBrowseFragment browse = (ForumBrowseFragment) children().findFragmentById(R.id.forum_browse_root_frame);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.forum_browse_root_frame).getVisibility());
		// Picking the browser's first child opens that forum's topic list and hides the browser
		// frame.
		browse.getListView().performItemClick(browse.getListView(), 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(List.of("105"), rows(loaded(children().findFragmentById(R.id.forum_topic_root_frame))));
		assertEquals(View.GONE, activity.findViewById(R.id.forum_browse_root_frame).getVisibility());
		// The first back uncovers the browser again, and the second pops it and returns to the
		// subscribed list.
		back();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.forum_browse_root_frame).getVisibility());
		back();
		assertEquals(View.GONE, activity.findViewById(R.id.forum_browse_root_frame).getVisibility());
		assertSame(subscribed, children().findFragmentById(R.id.forum_topic_root_frame));

		// The intent is read from the application's shadow, which records screens started through
		// the application context.
		subscribed.onQueryTextSubmit("coffee");
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
		ForumSearchActivity searchActivity = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
		// The search screen hosts a topic list in android.R.id.content, and only topic 104 matches
		// "coffee".
		assertEquals(List.of("104"), rows(loaded(searchActivity.getSupportFragmentManager().findFragmentById(android.R.id.content))));
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void longPressedRowSubscribesAndSharesAndNewTopicShowsAfterReturn() throws Exception {
		// The h1200dp qualifier gives a tall screen, so every row of forum 11 is laid out and
		// getChildViewAt can reach position 4.
		ForumTopicFragment fragment = open("Browse", "ARG_FORUM_ID", "11");
		// While signed out, both the floating button and the new-thread menu item lead to sign-in.
		fragment.fab.performClick();
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		app.forumManager.signIn("bob", "bob-pass");
		// The list is reopened after bob signs in, so it loads with his subscriptions.
		fragment = open("Browse", "ARG_FORUM_ID", "11");
		// List position 4 is topic 103 under the header row.
		View row = fragment.getChildViewAt(4);
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 4, 0);
		// Adapter index 3 is that same row, one less than its list position.
		assertTrue(fragment.adapter.getItem(3).isSubscribed);
		// RoboMenuItem has no context-menu info of its own, so it is overridden to return the
		// long-pressed row's info.
		fragment.onContextItemSelected(new RoboMenuItem(R.id.menu_toggle_subscribe) {
			@Override public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// The row's subscribe icon hides at once, before the server confirms.
		assertEquals(View.GONE, row.findViewById(R.id.subscribe_icon).getVisibility());
		// Afterwards the server holds none of bob's subscriptions, so topic 103 was his only one.
		ForumTestServer.await(() -> subscribedTopicCount() == 0);

		fragment.onContextItemSelected(new RoboMenuItem(R.id.menu_share) {
			@Override public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// The share goes through a chooser, and the inner send intent holds the title, a blank
		// line and the topic's address.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Weekend weather\n\n" + app.getString(R.string.setting_module_site_url) + "/forum/11/topic/103",
				share.getStringExtra(Intent.EXTRA_TEXT));

		fragment.fab.performClick();
		// The composer is started for a result, so the list can reload when it returns.
		Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
		ForumNewTopicActivity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, compose).setup().get();
		((EditText) newTopic.findViewById(R.id.subject)).setText("Camel race");
		((EditText) newTopic.findViewById(R.id.message)).setText("On Friday.");
		newTopic.findViewById(R.id.send).performClick();
		ForumTestServer.await(newTopic::isFinishing);
		// Hands the composer's result code back to the activity, which triggers the reload that is
		// waited for next.
		shadowOf(activity).receiveResult(compose, shadowOf(newTopic).getResultCode(), null);
		ForumTopicFragment reloaded = loaded(fragment);
		// The new topic is expected at adapter index 2.
		assertEquals("Camel race", reloaded.adapter.getItem(2).title);
	}
}
