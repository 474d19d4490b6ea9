/*
 * One list row type that reuses Topic's fields, whether it stands for a forum or a topic.
 */
package core.common.data.forum;

/** A row of a topic list: a forum (forumId, forumName) or a topic. */
public class ForumListItem extends Topic {
	public enum ItemType {
		Forum, Topic
	}

	public ItemType type;
	public String forumName;
}
