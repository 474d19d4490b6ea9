/*
 * Signs a user into one module. The form first checks that both fields are filled; a background
 * task then makes ARG_MODULE_ID the current module and calls forumManager.signIn. On success the
 * name and the typed secret are saved for that module and the screen closes; on failure
 * showFailure explains why and the form stays.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.oman.news.on.twitter.R;
import com.wellaren.context.ApplicationContext;

import core.common.api.ForumApi;
import core.common.support.BackgroundTask;
import core.common.util.ErrorLogger;

/**
 * Signs a user into the module of ARG_MODULE_ID and keeps the credentials that sign them in again.
 */
public class ForumSignInActivity extends AppCompatActivity {
	public ApplicationContext appContext;
	public long moduleId;
	public EditText userName;
	public EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		appContext = (ApplicationContext) getApplicationContext();
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		userName = (EditText) findViewById(R.id.user_name);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.sign_in).setOnClickListener(v -> {
			if (TextUtils.isEmpty(userName.getText()) || TextUtils.isEmpty(password.getText())) {
				Toast.makeText(this, R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
			} else {
				new SignInTask(userName.getText().toString(), password.getText().toString()).execute();
			}
		});
	}

	public class SignInTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {
		public final String name;
		public final String secret;

		public SignInTask(String name, String secret) {
			this.name = name;
			this.secret = secret;
		}

		@Override
		public ForumApi.ActionResult doInBackground(Void... params) {
			try {
				// signIn takes its module from moduleState, not from a parameter, so this must
				// come first. It also changes the module every other screen sees, even when the
				// sign-in then fails.
				appContext.moduleState.setCurrentModule(moduleId);
				return appContext.forumManager.signIn(name, secret);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumApi.ActionResult result) {
			if (result != null && result.success) {
				// Saved only after the server accepted them, and keyed by the module's id.
				appContext.credentialStore.save(appContext.forumManager.getModule(moduleId), name, secret);
				finish();
			} else {
				ForumComposeActivity.showFailure(ForumSignInActivity.this, result);
			}
		}
	}
}
