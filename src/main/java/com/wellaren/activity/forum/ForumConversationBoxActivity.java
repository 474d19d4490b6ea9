/*
 * Hosts ForumConversationBoxFragment and hands it this activity's extras unchanged as its
 * arguments. When the fragment requests a load, this starts ForumConversationActivity with the
 * module and conversation IDs as extras. On re-creation the field is taken back from the fragment
 * manager instead of a new fragment being built.
 */
package com.wellaren.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.oman.news.on.twitter.R;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

/** Shows the conversations of the module of ARG_MODULE_ID; a chosen one opens with its messages. */
public class ForumConversationBoxActivity extends AppCompatActivity implements ForumConversationBoxFragment.ConversationListener {
	public ForumConversationBoxFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.conversations);
		if (savedInstanceState == null) {
			fragment = new ForumConversationBoxFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		} else {
			fragment = (ForumConversationBoxFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public void onLoadRequested(Long moduleId, String conversationId) {
		Intent intent = new Intent(this, ForumConversationActivity.class);
		// Unboxed because ForumConversationActivity reads it with getLongExtra; a null moduleId
		// throws here.
		intent.putExtra("ARG_MODULE_ID", moduleId.longValue());
		intent.putExtra("ARG_CONVERSATION_ID", conversationId);
		startActivity(intent);
	}
}
