/*
 * Data holder for one private conversation as read from the server.
 */
package lib.core.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
	public String id;
	public String title;
	public String authorId;
	public Date date;
	/** User id to a HashMap with "username" (bytes) and "icon_url". */
	public HashMap<String, Object> participants;
}
