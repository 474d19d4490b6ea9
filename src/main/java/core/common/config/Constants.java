/*
 * Shared enums that name the topic-list display modes and the screen types.
 */
package core.common.config;

public class Constants {
	/** What a topic list shows. */
	public enum DisplayMode {
		Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
	}

	public enum ScreenType {
		FeedArticleView
	}
}
