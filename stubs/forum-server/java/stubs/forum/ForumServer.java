package stubs.forum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for the forum server, which cannot be had here: an XML-RPC server on the loopback
 * address that keeps forums, users, topics, replies, subscriptions, read state and private
 * conversations in memory, seeded from forum-seed.tsv, and answers every call from that state.
 * Run: ForumServer PORT [SEED_FILE].
 */
public class ForumServer {
	static class Post {
		String authorId, text;
		Date posted;
	}

	static class Topic {
		String id, forumId, title;
		boolean sticky, announcement, closed;
		int views;
		List<Post> posts = new ArrayList<>();
	}

	static class Conversation {
		String id, title;
		List<String> participantIds = new ArrayList<>();
		List<Post> messages = new ArrayList<>();
	}

	final Map<String, String[]> users = new LinkedHashMap<>(); // id -> name, password
	final Map<String, String[]> forums = new LinkedHashMap<>(); // id -> parentId, name, subOnly
	final Map<String, Topic> topics = new LinkedHashMap<>();
	final Map<String, Conversation> conversations = new LinkedHashMap<>();
	final Map<String, Set<String>> subscribedTopics = new HashMap<>();
	final Map<String, Set<String>> subscribedForums = new HashMap<>();
	final Map<String, Set<String>> readTopics = new HashMap<>();
	final Map<String, String> sessions = new HashMap<>(); // session -> user id
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
	WebServer webServer;

	public ForumServer(InputStream seed) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(seed, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			switch (f[0]) {
			case "user": users.put(f[1], new String[] { f[2], f[3] }); break;
			case "forum": forums.put(f[1], new String[] { f[2], f[3], f[4] }); break;
			case "topic": addTopic(f[1], f[2], f[3], f[4], f[5], date(f[6]), Integer.parseInt(f[7]), f[8]); break;
			case "topics":
				for (int i = 1; i <= Integer.parseInt(f[3]); i++) {
					Date posted = new Date(date(f[5]).getTime() + i * 3600000L);
					addTopic(f[1] + "-" + i, f[1], f[2], f[4] + " " + i, "-", posted, i, f[4] + " number " + i);
				}
				break;
			case "reply": topics.get(f[1]).posts.add(post(f[2], date(f[3]), f[4])); break;
			case "subscribe": set(subscribedTopics, f[1]).add(f[2]); break;
			case "subscribeforum": set(subscribedForums, f[1]).add(f[2]); break;
			case "read": set(readTopics, f[1]).add(f[2]); break;
			case "conversation":
				Conversation conversation = new Conversation();
				conversation.id = f[1];
				conversation.title = f[4];
				conversation.participantIds.add(f[2]);
				conversation.participantIds.addAll(Arrays.asList(f[3].split(",")));
				conversation.messages.add(post(f[2], date(f[5]), f[6]));
				conversations.put(f[1], conversation);
				break;
			case "message": conversations.get(f[1]).messages.add(post(f[2], date(f[3]), f[4])); break;
			default: throw new IllegalArgumentException("Unknown seed record: " + line);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		InputStream seed = args.length > 1 ? new java.io.FileInputStream(args[1])
				: ForumServer.class.getResourceAsStream("/forum-seed.tsv");
		new ForumServer(seed).start(Integer.parseInt(args[0]));
		System.out.println("Forum server on 127.0.0.1:" + args[0]);
	}

	public void start(int port) throws Exception {
		webServer = new WebServer(port, InetAddress.getLoopbackAddress());
		webServer.getXmlRpcServer().setHandlerMapping(new XmlRpcHandlerMapping() {
			@Override public org.apache.xmlrpc.XmlRpcHandler getHandler(String name) {
				return (XmlRpcRequest request) -> {
					Object[] params = new Object[request.getParameterCount()];
					for (int i = 0; i < params.length; i++) {
						params[i] = request.getParameter(i);
					}
					synchronized (ForumServer.this) {
						return call(name, params);
					}
				};
			}
		});
		webServer.start();
	}

	public void stop() {
		webServer.shutdown();
	}

	/** Every call but signIn and getConfig takes the session first; "" is a guest. */
	Object call(String method, Object[] p) throws XmlRpcException {
		if (method.equals("signIn")) {
			for (Map.Entry<String, String[]> user : users.entrySet()) {
				if (user.getValue()[0].equals(p[0]) && user.getValue()[1].equals(p[1])) {
					String session = UUID.randomUUID().toString();
					sessions.put(session, user.getKey());
					Map<String, Object> result = result(true, "");
					result.put("session", session);
					return result;
				}
			}
			return result(false, "Wrong user name or password.");
		}
		if (method.equals("getConfig")) {
			Map<String, Object> config = new HashMap<>();
			config.put("read_status", true);
			config.put("guest_search", true);
			return config;
		}
		String userId = sessions.get((String) p[0]);
		int page = p.length > 2 && p[1] instanceof Integer ? (Integer) p[1] : 0;
		int pageSize = p.length > 2 && p[2] instanceof Integer ? (Integer) p[2] : Integer.MAX_VALUE;
		switch (method) {
		case "getForums":
			List<Object> list = new ArrayList<>();
			for (String id : forums.keySet()) {
				list.add(forum(id, userId));
			}
			return list;
		case "getTopics": {
			String forumId = (String) p[3];
			String mode = (String) p[4];
			return topics(userId, page, pageSize, t -> t.forumId.equals(forumId)
					&& (mode.equals("TOP") ? t.sticky : mode.equals("ANN") ? t.announcement : !t.sticky && !t.announcement));
		}
		case "searchTopics": {
			String query = ((String) p[3]).toLowerCase();
			return topics(userId, page, pageSize, t -> (t.title + " " + t.posts.get(0).text).toLowerCase().contains(query));
		}
		case "getTimelineTopics":
			return topics(userId, page, pageSize, t -> true);
		case "getTopicsStartedBy":
		case "getTopicsRepliedBy":
		case "getParticipatedTopics": {
			// Started and replied take (name, id); participated takes them after the page. With
			// neither given, the list is the signed-in user's.
			int at = method.equals("getParticipatedTopics") ? 3 : 1;
			String authorId = p[at].equals("") && p[at + 1].equals("") ? userId : userId(p[at], p[at + 1]);
			if (authorId == null) {
				return result(false, "No such user.");
			}
			Predicate<Topic> started = t -> t.posts.get(0).authorId.equals(authorId);
			Predicate<Topic> replied = t -> t.posts.stream().skip(1).anyMatch(r -> r.authorId.equals(authorId));
			Predicate<Topic> filter = method.equals("getTopicsStartedBy") ? started
					: method.equals("getTopicsRepliedBy") ? replied : started.or(replied);
			return topics(userId, page, pageSize, filter);
		}
		}
		if (userId == null) {
			return result(false, "Please sign in first.");
		}
		switch (method) {
		case "getAccount": {
			Map<String, Object> account = result(true, "");
			account.put("user_id", userId);
			account.put("username", users.get(userId)[0]);
			return account;
		}
		case "getSubscribedTopics":
			return topics(userId, page, pageSize, t -> set(subscribedTopics, userId).contains(t.id));
		case "getUnreadTopics":
			return topics(userId, page, pageSize, t -> !read(userId, t));
		case "getSubscribedForums": {
			List<Object> list = new ArrayList<>();
			for (String id : set(subscribedForums, userId)) {
				list.add(forum(id, userId));
			}
			return list;
		}
		case "subscribeTopic":
		case "unsubscribeTopic":
			if (!topics.containsKey(p[1])) {
				return result(false, "No such topic.");
			}
			if (method.equals("subscribeTopic")) {
				set(subscribedTopics, userId).add((String) p[1]);
			} else {
				set(subscribedTopics, userId).remove(p[1]);
			}
			return result(true, "");
		case "newTopic": {
			if (!forums.containsKey(p[1]) || forums.get(p[1])[2].equals("1")) {
				return result(false, "You cannot post in this forum.");
			}
			String id = String.valueOf(1000 + topics.size());
			addTopic(id, (String) p[1], userId, (String) p[2], "-", new Date(), 0, (String) p[3]);
			return result(true, "");
		}
		case "getConversations": {
			List<Conversation> mine = new ArrayList<>();
			for (Conversation c : conversations.values()) {
				if (c.participantIds.contains(userId)) {
					mine.add(0, c);
				}
			}
			List<Object> list = new ArrayList<>();
			for (Conversation c : page(mine, page, pageSize)) {
				Map<String, Object> item = new HashMap<>();
				item.put("id", c.id);
				item.put("title", c.title);
				item.put("author_id", c.participantIds.get(0));
				item.put("date", c.messages.get(c.messages.size() - 1).posted);
				Map<String, Object> participants = new HashMap<>();
				for (String id : c.participantIds) {
					Map<String, Object> participant = new HashMap<>();
					participant.put("username", users.get(id)[0].getBytes(StandardCharsets.UTF_8));
					participant.put("icon_url", "");
					participants.put(id, participant);
				}
				item.put("participants", participants);
				list.add(item);
			}
			Map<String, Object> result = result(true, "");
			result.put("conversations", list);
			return result;
		}
		case "getConversation": {
			Conversation c = conversations.get(p[1]);
			if (c == null || !c.participantIds.contains(userId)) {
				return result(false, "No such conversation.");
			}
			List<Object> messages = new ArrayList<>();
			for (Post m : c.messages) {
				Map<String, Object> message = new HashMap<>();
				message.put("author", users.get(m.authorId)[0].getBytes(StandardCharsets.UTF_8));
				message.put("date", m.posted);
				message.put("text", m.text);
				messages.add(message);
			}
			Map<String, Object> result = result(true, "");
			result.put("messages", messages);
			return result;
		}
		case "newConversation": {
			String recipientId = userId(p[1], "");
			if (recipientId == null) {
				return result(false, "No such user: " + p[1]);
			}
			Conversation c = new Conversation();
			c.id = String.valueOf(5000 + conversations.size());
			c.title = (String) p[2];
			c.participantIds.addAll(Arrays.asList(userId, recipientId));
			c.messages.add(post(userId, new Date(), (String) p[3]));
			conversations.put(c.id, c);
			return result(true, "");
		}
		default:
			throw new XmlRpcException("No such method: " + method);
		}
	}

	void addTopic(String id, String forumId, String authorId, String title, String flags, Date posted, int views, String text) {
		Topic topic = new Topic();
		topic.id = id;
		topic.forumId = forumId;
		topic.title = title;
		topic.sticky = flags.contains("sticky");
		topic.announcement = flags.contains("announcement");
		topic.closed = flags.contains("closed");
		topic.views = views;
		topic.posts.add(post(authorId, posted, text));
		topics.put(id, topic);
		set(readTopics, authorId).add(id);
	}

	/** Topics that pass the filter, last active first, one page of them. */
	List<Object> topics(String userId, int page, int pageSize, Predicate<Topic> filter) {
		List<Topic> found = new ArrayList<>();
		for (Topic topic : topics.values()) {
			if (filter.test(topic)) {
				found.add(topic);
			}
		}
		found.sort(Comparator.comparing((Topic t) -> t.posts.get(t.posts.size() - 1).posted).reversed());
		List<Object> list = new ArrayList<>();
		for (Topic t : page(found, page, pageSize)) {
			Post first = t.posts.get(0);
			Map<String, Object> item = new HashMap<>();
			item.put("topic_id", t.id);
			item.put("forum_id", t.forumId);
			item.put("title", t.title);
			item.put("author_id", first.authorId);
			item.put("author_name", users.get(first.authorId)[0]);
			item.put("post_time", first.posted);
			item.put("last_reply_time", t.posts.get(t.posts.size() - 1).posted);
			item.put("reply_count", t.posts.size() - 1);
			item.put("view_count", t.views);
			item.put("short_content", first.text);
			item.put("is_sticky", t.sticky);
			item.put("is_announcement", t.announcement);
			item.put("is_closed", t.closed);
			item.put("is_subscribed", userId != null && set(subscribedTopics, userId).contains(t.id));
			item.put("has_new", userId != null && !read(userId, t));
			list.add(item);
		}
		return list;
	}

	Map<String, Object> forum(String id, String userId) {
		String[] f = forums.get(id);
		Map<String, Object> forum = new HashMap<>();
		forum.put("id", id);
		forum.put("parent_id", f[0]);
		forum.put("name", f[1]);
		forum.put("sub_only", f[2].equals("1"));
		boolean hasNew = false;
		for (Topic t : topics.values()) {
			hasNew |= userId != null && t.forumId.equals(id) && !read(userId, t);
		}
		forum.put("has_new", hasNew);
		return forum;
	}

	boolean read(String userId, Topic topic) {
		return set(readTopics, userId).contains(topic.id)
				|| topic.posts.stream().anyMatch(post -> post.authorId.equals(userId));
	}

	/** The id of the user with that id, or else with that name. */
	String userId(Object name, Object id) {
		for (Map.Entry<String, String[]> user : users.entrySet()) {
			if (user.getKey().equals(id) || user.getValue()[0].equals(name)) {
				return user.getKey();
			}
		}
		return null;
	}

	static <T> List<T> page(List<T> list, int page, int pageSize) {
		int from = (int) Math.min(list.size(), (long) page * pageSize);
		return list.subList(from, (int) Math.min(list.size(), (long) from + pageSize));
	}

	static Set<String> set(Map<String, Set<String>> map, String key) {
		return map.computeIfAbsent(key, k -> new HashSet<>());
	}

	static Map<String, Object> result(boolean success, String message) {
		Map<String, Object> result = new HashMap<>();
		result.put("success", success);
		result.put("message", message);
		return result;
	}

	Post post(String authorId, Date posted, String text) {
		Post post = new Post();
		post.authorId = authorId;
		post.posted = posted;
		post.text = text;
		return post;
	}

	Date date(String text) throws Exception {
		return dateFormat.parse(text);
	}
}
