/*
 * Sets up the launcher screen: the toolbar becomes the action bar, the search bar is handed to the
 * shared overlay controller, and on a fresh start a ForumRootFragment gets arguments built from
 * the launching intent. hideToolbar and showToolbar slide the toolbar away and back and keep its
 * visibility flag. Topic taps go to openTopic, which other screens also call, and which opens the
 * topic's web address in whatever app handles it.
 */
package com.wellaren.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.oman.news.on.twitter.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import core.common.api.ForumApi;
import core.common.config.Constants;
import core.common.data.forum.ForumListItem;

/**
 * The launcher: a topic list of the forum module under a toolbar and a search field. Extras:
 * ARG_MODULE_ID (long, the settings' module by default), ARG_DISPLAY_MODE (a DisplayMode name,
 * Timeline by default), ARG_FORUM_ID, ARG_USER_NAME, ARG_USER_ID.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {
	public ApplicationContext appContext;
	public Toolbar toolbar;
	public boolean toolbarVisible = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appContext = (ApplicationContext) getApplicationContext();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Each onCreate replaces the controller's overlay with this screen's search bar, so it
		// moves together with this toolbar.
		appContext.overlayController.overlay = findViewById(R.id.app_bar_search);

		// After a re-creation the fragment manager restores ForumRootFragment itself; replacing it
		// here would throw away its state.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Bundle args = new Bundle();
			args.putLong("ARG_MODULE_ID", intent.getLongExtra("ARG_MODULE_ID", appContext.moduleState.currentModuleId));
			String mode = intent.getStringExtra("ARG_DISPLAY_MODE");
			// A mode name that matches no DisplayMode makes valueOf throw, and the screen does not
			// start.
			args.putSerializable("ARG_DISPLAY_MODE", mode == null ? Constants.DisplayMode.Timeline : Constants.DisplayMode.valueOf(mode));
			for (String key : new String[] { "ARG_FORUM_ID", "ARG_USER_NAME", "ARG_USER_ID" }) {
				if (intent.hasExtra(key)) {
					args.putString(key, intent.getStringExtra(key));
				}
			}
			ForumRootFragment root = new ForumRootFragment();
			root.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, root).setPrimaryNavigationFragment(root).commit();
		}
	}

	public boolean isToolbarVisible() {
		return toolbarVisible;
	}

	public void hideToolbar(Animator.AnimatorListener listener) {
		toolbarVisible = false;
		// Moves the toolbar up by its own bottom edge, which puts it just above its parent's top;
		// a toolbar ending at 56 px moves to -56.
		toolbar.animate().translationY(-toolbar.getBottom()).setListener(listener).start();
	}

	public void showToolbar(Animator.AnimatorListener listener) {
		toolbarVisible = true;
		toolbar.animate().translationY(0).setListener(listener).start();
	}

	@Override
	public void onTopicSelected(Long moduleId, String forumId, String topicId) {
		openTopic(this, moduleId, forumId, topicId);
	}

	/** Opens a topic at its web address, with the title and announcement flag of forumState.selectedItem. */
	public static void openTopic(Activity activity, long moduleId, String forumId, String topicId) {
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		ForumListItem item = appContext.forumState.selectedItem;
		// Title and announcement flag come from forumState.selectedItem, not from topicId, so that
		// item must already be the chosen topic; a null item throws here.
		String url = ForumApi.getTopicUrl(appContext.forumManager.getModule(moduleId), topicId, item.title, forumId, item.isAnnouncement);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
