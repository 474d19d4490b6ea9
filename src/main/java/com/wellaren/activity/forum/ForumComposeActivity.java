/*
 * A shared compose form for forum posts. Subclasses say whether a recipient field applies and how
 * the text is sent; this class checks the fields, runs the send in a background task and handles
 * the result. The task reads the three fields when it is created, so edits made afterwards don't
 * change a send already under way. A null or failed result goes to showFailure, which the sign-in
 * and conversation screens also use.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.oman.news.on.twitter.R;
import com.wellaren.context.ApplicationContext;

import core.common.api.ForumApi;
import core.common.support.BackgroundTask;
import core.common.util.ErrorLogger;

/**
 * A screen that sends a new post of the module of ARG_MODULE_ID; on success it sets
 * RESULT_FIRST_USER and finishes, and an empty field shows a message and stays.
 */
public abstract class ForumComposeActivity extends AppCompatActivity {
	public ApplicationContext appContext;
	public long moduleId;
	public EditText recipient;
	public EditText subject;
	public EditText message;

	/** Whether the post goes to a recipient. */
	public abstract boolean hasRecipient();

	public abstract ForumApi.ActionResult send(String recipient, String subject, String message) throws Exception;

	/** Shows why a forum call failed: the server's message, or the generic error text. */
	public static void showFailure(Activity activity, ForumApi.ActionResult result) {
		// A null result, which means the call threw, or a result with an empty message gets the
		// generic error text.
		Toast.makeText(activity, result != null && !TextUtils.isEmpty(result.message) ? result.message
				: activity.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_compose);
		appContext = (ApplicationContext) getApplicationContext();
		// Defaults to 0 when the extra is missing; the subclass's send passes it unchanged to
		// ForumManager.
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		recipient = (EditText) findViewById(R.id.recipient);
		subject = (EditText) findViewById(R.id.subject);
		message = (EditText) findViewById(R.id.message);
		recipient.setVisibility(hasRecipient() ? View.VISIBLE : View.GONE);
		findViewById(R.id.send).setOnClickListener(v -> {
			// The recipient counts only when hasRecipient is true, because the field is hidden
			// otherwise. Text made only of spaces passes, since TextUtils.isEmpty checks length
			// alone.
			if ((hasRecipient() && TextUtils.isEmpty(recipient.getText())) || TextUtils.isEmpty(subject.getText())
					|| TextUtils.isEmpty(message.getText())) {
				Toast.makeText(this, R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
			} else {
				new SendTask().execute();
			}
		});
	}

	public class SendTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {
		public final String to = recipient.getText().toString();
		public final String title = subject.getText().toString();
		public final String text = message.getText().toString();

		@Override
		public ForumApi.ActionResult doInBackground(Void... params) {
			try {
				return send(to, title, text);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumApi.ActionResult result) {
			if (result != null && result.success) {
				setResult(RESULT_FIRST_USER);
				finish();
			} else {
				showFailure(ForumComposeActivity.this, result);
			}
		}
	}
}
