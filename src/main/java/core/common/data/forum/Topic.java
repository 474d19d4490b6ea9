/*
 * Plain data holder for a topic as the lists show it. ForumListItem extends it, so every list row
 * carries these fields, forum rows included.
 */
package core.common.data.forum;

import java.util.Date;

public class Topic {
	/**
	 * Together with topicId, this is what ForumApi.getTopicUrl uses to build a topic's web
	 * address.
	 */
	public String forumId;
	public String topicId;
	public String title;
	public boolean isSticky;
	/**
	 * Announcements take getTopicUrl's /announcement/ form instead of the forum path.
	 */
	public boolean isAnnouncement;
	public boolean isClosed;
	public boolean isDeleted;
	public boolean isSubscribed;
	public boolean hasNewPost;
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public String authorName;
	public String authorDisplayName;
	public String authorUserName;
	public Date lastReplyTime;
	public Date postTime;
	public String shortContent;
	public String avatarUrl;
	public String htmlText;
	public boolean allowHtml;
	public boolean allowBbCode;
	public boolean allowSmilies;
	public String style;
	public String colorCode;
	public int importance;
}
