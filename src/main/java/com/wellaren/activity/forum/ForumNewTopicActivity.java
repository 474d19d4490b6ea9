/*
 * Sends the compose form as a new topic with no recipient field; a missing ARG_FORUM_ID reaches
 * the server as an empty string.
 */
package com.wellaren.activity.forum;

import core.common.api.ForumApi;

/** Posts a new topic, subject and message, in the forum of ARG_FORUM_ID. */
public class ForumNewTopicActivity extends ForumComposeActivity {
	@Override
	public boolean hasRecipient() {
		return false;
	}

	@Override
	public ForumApi.ActionResult send(String recipient, String subject, String message) throws Exception {
		return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, message);
	}
}
