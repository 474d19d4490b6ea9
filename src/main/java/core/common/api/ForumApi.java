/*
 * Wraps an Apache XML-RPC client bound to one server address. call forwards a method name and its
 * arguments and returns the raw decoded value for callers to unpack.
 */
package core.common.api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;

import core.common.data.forum.ForumModule;

/**
 * Client of a forum server over XML-RPC. Structs come back as HashMap, arrays as Object[] and
 * base64 as byte[].
 */
public class ForumApi {
	/**
	 * The outcome of a server action: a success flag and the server's message.
	 */
	public static class ActionResult {
		public boolean success;
		public String message;
	}

	/**
	 * An ActionResult that also carries a payload of type T.
	 */
	public static class DataResult<T> extends ActionResult {
		public T data;
	}

	public final XmlRpcClient client = new XmlRpcClient();

	/**
	 * A malformed address throws here, before any call is made.
	 */
	public ForumApi(String serverUrl) throws MalformedURLException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(serverUrl));
		client.setConfig(config);
	}

	public Object call(String method, Object... params) throws XmlRpcException {
		return client.execute(method, params);
	}

	/** The topic's web address on the module's site. */
	public static String getTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
		// Announcements ignore forumId: topic 101 gives siteUrl + "/announcement/101", while topic
		// 103 in forum 11 gives siteUrl + "/forum/11/topic/103".
		return module.siteUrl + (isAnnouncement ? "/announcement/" : "/forum/" + forumId + "/topic/") + topicId;
	}
}
