/*
 * Robolectric tests of ForumManager for module 1 against the ForumTestServer rule, calling the
 * manager directly with no screen. ids() reduces a topic list to its ids, so whole pages can be
 * compared in order. The guest test covers config, topic modes, paging, timeline, search and lists
 * by author. The signed-in test covers sign-in, the user's own lists, subscribing and
 * unsubscribing, subscribed forums and paged conversations.
 */
package com.wellaren.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.wellaren.ForumTestServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import core.common.api.ForumApi;
import core.common.data.forum.Topic;
import lib.core.data.forum.ConversationList;

@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {
	@Rule public ForumTestServer server = new ForumTestServer();
	ForumManager forumManager;

	@Before
	public void setUp() throws Exception {
		forumManager = ((ApplicationContext) RuntimeEnvironment.getApplication()).forumManager;
	}

	static List<String> ids(List<Topic> topics) {
		List<String> ids = new ArrayList<>();
		for (Topic topic : topics) {
			ids.add(topic.topicId);
		}
		return ids;
	}

	@Test
	public void guestListsTopicsByModePageAndQuery() throws Exception {
		// The config is loaded first, so the module can report guest search.
		forumManager.loadConfig(1);
		assertTrue(forumManager.getModule(1).isGuestSearchEnabled());
		assertEquals("10", forumManager.getForum(1, "11").parentId);

		// The mode picks the sticky topics for "TOP", the announcements for "ANN", and the
		// remaining topics for "", newest first.
		assertEquals(List.of("100"), ids(forumManager.getTopics(1, "11", 0, 20, "TOP")));
		assertEquals(List.of("101"), ids(forumManager.getTopics(1, "11", 0, 20, "ANN")));
		assertEquals(List.of("104", "103", "102"), ids(forumManager.getTopics(1, "11", 0, 20, "")));

		// Forum 14 holds 25 topics: page 0 of size 20 starts with the newest, number 25, and page
		// 1 holds the last 5, from 5 down to 1.
		List<Topic> first = forumManager.getTopics(1, "14", 0, 20, "");
		assertEquals(20, first.size());
		assertEquals("Market report 25", first.get(0).title);
		assertEquals(List.of("14-5", "14-4", "14-3", "14-2", "14-1"), ids(forumManager.getTopics(1, "14", 1, 20, "")));

		assertEquals(List.of("106", "105"), ids(forumManager.getTimelineTopics(1, 0, 2)));
		assertEquals(List.of("104"), ids(forumManager.searchTopics(1, 0, 20, "COFFEE")));
		// Authors can be named by user name with a null id, or by id with a null name.
		assertEquals(List.of("106", "103", "101"), ids(forumManager.getTopicsStartedBy(1, "bob", null).data));
		assertEquals(List.of("104"), ids(forumManager.getTopicsRepliedBy(1, null, "3").data));
		// An unknown author gives a failed result, not an empty list.
		assertFalse(forumManager.getTopicsStartedBy(1, "nobody", null).success);
	}

	@Test
	public void signedInUserHasOwnListsSubscriptionsAndConversations() throws Exception {
		// Conversations are refused to a guest with the sign-in message.
		assertEquals("Please sign in first.", forumManager.getConversations(1, 0, 20).message);
		assertFalse(forumManager.signIn("alice", "wrong").success);
		assertTrue(forumManager.signIn("alice", "alice-pass").success);

		assertEquals(List.of("104", "103", "100"), ids(forumManager.getParticipatedTopics(1, 0, 20, null, null)));
		assertEquals(List.of("106", "105", "102"), ids(forumManager.getUnreadTopics(1, 0, 3)));

		assertEquals(List.of("104"), ids(forumManager.getSubscribedTopics(1, 0, 20)));
		assertTrue(forumManager.subscribeTopic(1, "103").success);
		assertTrue(forumManager.unsubscribeTopic(1, "104").success);
		assertEquals(List.of("103"), ids(forumManager.getSubscribedTopics(1, 0, 20)));
		// Row 1 of forum 11's normal topics is 103, which now shows as subscribed.
		assertTrue(forumManager.getTopics(1, "11", 0, 20, "").get(1).isSubscribed);
		// Subscribed forums are loaded before they are read.
		forumManager.loadSubscribedForums(1);
		assertEquals("News", forumManager.getSubscribedForums(1).get(0).name);

		ForumApi.DataResult<ConversationList> page = forumManager.getConversations(1, 0, 2);
		assertEquals(2, page.data.conversations.size());
		assertEquals("Your market reports", page.data.conversations.get(0).title);
		// Participants are keyed by user id, and their user name arrives as bytes that the test
		// decodes.
		HashMap<String, Object> author = (HashMap<String, Object>) page.data.conversations.get(0).participants.get("1");
		assertEquals("alice", new String((byte[]) author.get("username")));
		// Page 1 of size 2 holds the one conversation left of three.
		assertEquals(1, forumManager.getConversations(1, 1, 2).data.conversations.size());
	}
}
