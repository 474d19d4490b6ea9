/*
 * Wraps the forum server's remote calls for each known module and turns the loosely typed answers
 * into app objects. Every call builds a ForumApi from the module's server address and passes the
 * method name and parameters. Most calls also pass the session token that signIn stores, sent as
 * an empty string before sign-in. Answers arrive as maps and arrays: read copies success and
 * message from a map, topics and forums turn arrays of maps into lists, and topicResult accepts
 * either shape.
 */
package com.wellaren.context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.common.api.ForumApi;
import core.common.data.forum.Forum;
import core.common.data.forum.ForumModule;
import core.common.data.forum.Topic;
import lib.core.data.forum.Conversation;
import lib.core.data.forum.ConversationList;

/**
 * The app's access to its forum modules: the server calls of every forum screen and the session
 * of the signed-in user. Calls that reach the server run off the main thread.
 */
public class ForumManager {
	public final ApplicationContext appContext;
	/**
	 * Keyed by module id. The constructor adds the one module it is given; getModule returns null
	 * for any other id, and every call through call then throws.
	 */
	public final Map<Long, ForumModule> modules = new HashMap<>();
	public final Map<Long, List<Forum>> subscribedForums = new HashMap<>();
	/**
	 * Set only by a successful signIn and shared by all modules.
	 */
	public String session;

	public ForumManager(ApplicationContext appContext, ForumModule module) {
		this.appContext = appContext;
		modules.put(module.id, module);
	}

	public ForumModule getModule(long moduleId) {
		return modules.get(moduleId);
	}

	public Forum getForum(long moduleId, String forumId) {
		for (Forum forum : getModule(moduleId).forums) {
			if (forum.id.equals(forumId)) {
				return forum;
			}
		}
		return null;
	}

	public Object call(long moduleId, String method, Object... params) throws Exception {
		// Every server method in this class goes through here, each time with a new ForumApi for
		// the module's server address.
		return new ForumApi(getModule(moduleId).serverUrl).call(method, params);
	}

	/** Loads the server's settings and the forum tree. */
	public void loadConfig(long moduleId) throws Exception {
		ForumModule module = getModule(moduleId);
		// Both answers are stored on the shared ForumModule and replace whatever an earlier load
		// put there.
		module.config = (Map<String, Object>) call(moduleId, "getConfig");
		module.forums = forums(moduleId, call(moduleId, "getForums", session()));
	}

	public boolean hasSession() {
		return session != null;
	}

	/** Signs into the current module; on success its account is loaded. */
	public ForumApi.ActionResult signIn(String userName, String password) throws Exception {
		ForumApi.ActionResult result = new ForumApi.ActionResult();
		// A missing name or password returns a new, unfilled result without calling the server.
		if (userName == null || password == null) {
			return result;
		}
		// The module is the current one, not a parameter, so callers set moduleState first, as
		// ForumSignInActivity does.
		long moduleId = appContext.moduleState.currentModuleId;
		Map<String, Object> answer = (Map<String, Object>) call(moduleId, "signIn", userName, password);
		read(answer, result);
		if (result.success) {
			// This session replaces any earlier one for every module before the account loads. If
			// getAccount then throws, signIn throws as well, but the new session is already
			// stored.
			session = (String) answer.get("session");
			loadAccount(moduleId);
		}
		return result;
	}

	public void loadAccount(long moduleId) throws Exception {
		if (session != null) {
			Map<String, Object> answer = (Map<String, Object>) call(moduleId, "getAccount", session);
			// The account map is kept only when its own success flag is Boolean.TRUE; any other
			// answer sets the account to null.
			getModule(moduleId).account = Boolean.TRUE.equals(answer.get("success")) ? answer : null;
		}
	}

	/** mode "TOP" gives the sticky topics, "ANN" the announcements and "" the others. */
	public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
		// page and pageSize go to the server unchanged; a null forumId is sent as an empty string.
		return topics(call(moduleId, "getTopics", session(), page, pageSize, text(forumId), mode));
	}

	public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
		return topics(call(moduleId, "getSubscribedTopics", session(), page, pageSize));
	}

	public void loadSubscribedForums(long moduleId) throws Exception {
		// Fetched once per module and then served from the map until resetSubscribedCache removes
		// the entry, so code that changes subscriptions must reset the entry to see the change.
		if (!subscribedForums.containsKey(moduleId)) {
			subscribedForums.put(moduleId, forums(moduleId, call(moduleId, "getSubscribedForums", session())));
		}
	}

	public List<Forum> getSubscribedForums(long moduleId) {
		// Null until loadSubscribedForums has filled this module's entry.
		return subscribedForums.get(moduleId);
	}

	public void resetSubscribedCache(long moduleId) {
		subscribedForums.remove(moduleId);
	}

	public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
		return topics(call(moduleId, "getParticipatedTopics", session(), page, pageSize, text(userName), text(userId)));
	}

	public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
		return topics(call(moduleId, "getUnreadTopics", session(), page, pageSize));
	}

	/** Every topic, newest activity first. */
	public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
		return topics(call(moduleId, "getTimelineTopics", session(), page, pageSize));
	}

	public ForumApi.DataResult<List<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
		// Unlike the paged lists, a refusal here comes back as a failed DataResult instead of an
		// exception, because topicResult also accepts a struct answer.
		return topicResult(call(moduleId, "getTopicsStartedBy", session(), text(userName), text(userId)));
	}

	public ForumApi.DataResult<List<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
		return topicResult(call(moduleId, "getTopicsRepliedBy", session(), text(userName), text(userId)));
	}

	public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
		return topics(call(moduleId, "searchTopics", session(), page, pageSize, text(query)));
	}

	public ForumApi.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
		return read(call(moduleId, "subscribeTopic", session(), topicId), new ForumApi.ActionResult());
	}

	public ForumApi.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
		return read(call(moduleId, "unsubscribeTopic", session(), topicId), new ForumApi.ActionResult());
	}

	public ForumApi.DataResult<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
		Map<String, Object> answer = (Map<String, Object>) call(moduleId, "getConversations", session(), page, pageSize);
		ForumApi.DataResult<ConversationList> result = read(answer, new ForumApi.DataResult<>());
		// Conversations are read only when the server reported success.
		if (result.success) {
			result.data = new ConversationList();
			for (Object item : (Object[]) answer.get("conversations")) {
				Map<String, Object> map = (Map<String, Object>) item;
				Conversation conversation = new Conversation();
				conversation.id = (String) map.get("id");
				conversation.title = (String) map.get("title");
				conversation.authorId = (String) map.get("author_id");
				conversation.date = (Date) map.get("date");
				// participants is copied into a new HashMap, so the Conversation does not share
				// the answer's map.
				conversation.participants = new HashMap<>((Map<String, Object>) map.get("participants"));
				result.data.conversations.add(conversation);
			}
		}
		return result;
	}

	/** The conversation's messages, oldest first: structs with "author" (bytes), "date" and "text". */
	public ForumApi.DataResult<List<Object>> getConversation(long moduleId, String conversationId) throws Exception {
		Map<String, Object> answer = (Map<String, Object>) call(moduleId, "getConversation", session(), conversationId);
		ForumApi.DataResult<List<Object>> result = read(answer, new ForumApi.DataResult<>());
		if (result.success) {
			// List.of returns a list that cannot be changed and rejects null elements, so a null
			// entry among the messages throws here.
			result.data = List.of((Object[]) answer.get("messages"));
		}
		return result;
	}

	public ForumApi.ActionResult newConversation(long moduleId, String recipient, String subject, String message) throws Exception {
		return read(call(moduleId, "newConversation", session(), recipient, subject, message), new ForumApi.ActionResult());
	}

	public ForumApi.ActionResult newTopic(long moduleId, String forumId, String subject, String message) throws Exception {
		return read(call(moduleId, "newTopic", session(), text(forumId), subject, message), new ForumApi.ActionResult());
	}

	public String session() {
		// Sends an empty string instead of null before sign-in, so the positional parameters after
		// it keep their places.
		return session == null ? "" : session;
	}

	public static String text(String value) {
		return value == null ? "" : value;
	}

	/** Copies a server answer's success and message; an answer that is not a struct is a failure. */
	public static <T extends ForumApi.ActionResult> T read(Object answer, T result) {
		if (answer instanceof Map) {
			// Only Boolean.TRUE counts as success, so a missing flag or the string "true" reads as
			// false.
			result.success = Boolean.TRUE.equals(((Map<?, ?>) answer).get("success"));
			result.message = (String) ((Map<?, ?>) answer).get("message");
		}
		return result;
	}

	public ForumApi.DataResult<List<Topic>> topicResult(Object answer) {
		ForumApi.DataResult<List<Topic>> result = new ForumApi.DataResult<>();
		// Any array counts as success whatever its length, so an empty array gives an empty list;
		// any other answer is read as a struct for its success and message.
		if (answer instanceof Object[]) {
			result.success = true;
			result.data = topics(answer);
		} else {
			read(answer, result);
		}
		return result;
	}

	/** Topics of a list answer; a refusal (a struct) throws with the server's message. */
	public List<Topic> topics(Object answer) {
		if (!(answer instanceof Object[])) {
			// The exception carries the server's message, or null when the answer is not a struct
			// either.
			throw new IllegalStateException(read(answer, new ForumApi.ActionResult()).message);
		}
		List<Topic> topics = new ArrayList<>();
		for (Object item : (Object[]) answer) {
			Map<String, Object> map = (Map<String, Object>) item;
			Topic topic = new Topic();
			// Each value is cast to the expected type; a value of any other type throws
			// ClassCastException, which stops the whole list.
			topic.topicId = (String) map.get("topic_id");
			topic.forumId = (String) map.get("forum_id");
			topic.title = (String) map.get("title");
			topic.authorName = (String) map.get("author_name");
			topic.postTime = (Date) map.get("post_time");
			topic.lastReplyTime = (Date) map.get("last_reply_time");
			topic.replyCount = (Integer) map.get("reply_count");
			topic.viewCount = (Integer) map.get("view_count");
			topic.shortContent = (String) map.get("short_content");
			topic.isSticky = (Boolean) map.get("is_sticky");
			topic.isAnnouncement = (Boolean) map.get("is_announcement");
			topic.isClosed = (Boolean) map.get("is_closed");
			topic.isSubscribed = (Boolean) map.get("is_subscribed");
			topic.hasNewPost = (Boolean) map.get("has_new");
			topics.add(topic);
		}
		return topics;
	}

	public List<Forum> forums(long moduleId, Object answer) {
		List<Forum> forums = new ArrayList<>();
		// Unlike topics, this does not check the answer's shape: a non-array answer throws
		// ClassCastException and null throws NullPointerException.
		for (Object item : (Object[]) answer) {
			Map<String, Object> map = (Map<String, Object>) item;
			Forum forum = new Forum();
			forum.id = (String) map.get("id");
			forum.parentId = (String) map.get("parent_id");
			forum.name = (String) map.get("name");
			forum.isSubOnly = (Boolean) map.get("sub_only");
			forum.hasNewPost = (Boolean) map.get("has_new");
			forums.add(forum);
		}
		return forums;
	}
}
