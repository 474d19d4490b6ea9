/*
 * Data for one forum site, plus three checks on its account and server settings.
 */
package core.common.data.forum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A forum site the app reads: its server, its settings from the server, the account and the forum tree. */
public class ForumModule {
	public long id;
	public String name;
	public String serverUrl;
	public String siteUrl;
	public Map<String, Object> config;
	public Map<String, Object> account;
	public List<Forum> forums = new ArrayList<>();

	/**
	 * Signed in means an account map is present, even an empty one.
	 */
	public boolean isSignedIn() {
		return account != null;
	}

	/**
	 * Only a Boolean TRUE counts; a missing config, a missing key or the string "true" all give
	 * false.
	 */
	public boolean supportsReadStatus() {
		return config != null && Boolean.TRUE.equals(config.get("read_status"));
	}

	/**
	 * Same rule as read_status, applied to the "guest_search" key.
	 */
	public boolean isGuestSearchEnabled() {
		return config != null && Boolean.TRUE.equals(config.get("guest_search"));
	}
}
