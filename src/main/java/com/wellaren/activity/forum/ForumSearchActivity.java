/*
 * Shows search results in a ForumTopicFragment, which gets the intent's extras with the display
 * mode forced to Search; the query becomes the title. Topic taps reuse MainActivity.openTopic, so
 * forumState.selectedItem must name the tapped topic.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import core.common.config.Constants;

/** The topics of the module of ARG_MODULE_ID that match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
		if (savedInstanceState == null) {
			// This is a copy, so setting the mode leaves the intent's own extras unchanged.
			Bundle args = new Bundle(getIntent().getExtras());
			args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Search);
			ForumTopicFragment fragment = new ForumTopicFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onTopicSelected(Long moduleId, String forumId, String topicId) {
		MainActivity.openTopic(this, moduleId, forumId, topicId);
	}
}
