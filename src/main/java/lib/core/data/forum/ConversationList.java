/*
 * Holds conversations; the list starts empty rather than null.
 */
package lib.core.data.forum;

import java.util.ArrayList;
import java.util.List;

public class ConversationList {
	public List<Conversation> conversations = new ArrayList<>();
}
