/*
 * Shows one conversation as a plain list. The title comes at once from
 * forumState.currentConversation, and a background task then fetches the messages for the
 * ARG_MODULE_ID and ARG_CONVERSATION_ID extras and adds one "author: text" row per message. The
 * two come from different sources, so the shared state must already hold the conversation that the
 * extras name.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;

import java.util.List;
import java.util.Map;

import core.common.api.ForumApi;
import core.common.support.BackgroundTask;
import core.common.util.ErrorLogger;

/** One conversation (forumState.currentConversation): its title and its messages from the server. */
public class ForumConversationActivity extends AppCompatActivity {
	public ApplicationContext appContext;
	public ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getApplicationContext();
		setTitle(appContext.forumState.currentConversation.title);
		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		setContentView(listView);
		new MessageLoadTask().execute();
	}

	public class MessageLoadTask extends BackgroundTask<Void, Void, ForumApi.DataResult<List<Object>>> {
		@Override
		public ForumApi.DataResult<List<Object>> doInBackground(Void... params) {
			try {
				return appContext.forumManager.getConversation(getIntent().getLongExtra("ARG_MODULE_ID", 0),
						getIntent().getStringExtra("ARG_CONVERSATION_ID"));
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				// A thrown call becomes null, and onPostExecute shows that as the generic error.
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumApi.DataResult<List<Object>> result) {
			if (result == null || !result.success) {
				ForumComposeActivity.showFailure(ForumConversationActivity.this, result);
				return;
			}
			for (Object item : result.data) {
				Map<String, Object> message = (Map<String, Object>) item;
				// The author arrives as bytes and is decoded into a String with the platform's
				// default charset.
				adapter.add(new String((byte[]) message.get("author")) + ": " + message.get("text"));
			}
		}
	}
}
