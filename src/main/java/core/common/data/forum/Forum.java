/*
 * Plain data holder for one forum; the tree is rebuilt by matching each parentId against id.
 */
package core.common.data.forum;

/** A forum of a module's tree; parentId is "-1" at the root. */
public class Forum {
	public String id;
	public String name;
	public String parentId;
	public boolean hasNewPost;
	public boolean isSubOnly;
}
