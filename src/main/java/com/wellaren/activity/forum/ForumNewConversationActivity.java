/*
 * Sends the compose form as a new conversation to the named recipient through
 * forumManager.newConversation; the recipient field is shown and must be filled.
 */
package com.wellaren.activity.forum;

import core.common.api.ForumApi;

/** Sends a new private conversation: recipient, subject and message. */
public class ForumNewConversationActivity extends ForumComposeActivity {
	@Override
	public boolean hasRecipient() {
		return true;
	}

	@Override
	public ForumApi.ActionResult send(String recipient, String subject, String message) throws Exception {
		return appContext.forumManager.newConversation(moduleId, recipient, subject, message);
	}
}
