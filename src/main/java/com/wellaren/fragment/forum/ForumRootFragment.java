/*
 * Hosts the forum screens in two stacked frames under its child fragment manager and keeps the
 * browser frame's visibility in step with the back stack. On first creation it adds a topic list
 * with this fragment's own arguments; other code pushes later screens under back-stack names that
 * the listener reads.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.oman.news.on.twitter.R;

/**
 * Holds the topic list (forum_topic_root_frame) and, over it, the forum browser
 * (forum_browse_root_frame), shown while a browser is the newest back-stack entry. Its arguments
 * are the first topic list's.
 */
public class ForumRootFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_root, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final FragmentManager manager = getChildFragmentManager();
		// After a restore the manager already holds the topic list, so adding another would stack
		// a duplicate.
		if (manager.findFragmentById(R.id.forum_topic_root_frame) == null) {
			ForumTopicFragment topicFragment = new ForumTopicFragment();
			topicFragment.setArguments(getArguments());
			manager.beginTransaction().add(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment").commit();
		}
		manager.addOnBackStackChangedListener(() -> {
			int count = manager.getBackStackEntryCount();
			// The browser frame shows only when the newest entry is named exactly
			// "ForumBrowseFragment". An empty stack or any other name hides it, so a topic list
			// pushed from the browser hides it until back pops that entry.
			boolean browsing = count > 0 && "ForumBrowseFragment".equals(manager.getBackStackEntryAt(count - 1).getName());
			view.findViewById(R.id.forum_browse_root_frame).setVisibility(browsing ? View.VISIBLE : View.GONE);
		});
	}
}
