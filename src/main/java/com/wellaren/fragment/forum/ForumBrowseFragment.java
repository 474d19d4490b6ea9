/*
 * Builds a one-level forum browser from the forum tree that the application's forum manager holds
 * for one module, and hands a tap on to the topic list that shares its parent. onViewCreated fills
 * children and the adapter's names in the same loop, so list position i is always children.get(i).
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.oman.news.on.twitter.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import core.common.data.forum.Forum;

/**
 * Lists the child forums of the forum "ForumId" of module "ModuleId"; a chosen one opens the way
 * the topic list's navigateToForum opens it.
 */
public class ForumBrowseFragment extends ListFragment {
	public final List<Forum> children = new ArrayList<>();
	public long moduleId;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
		moduleId = getArguments().getLong("ModuleId");
		String forumId = getArguments().getString("ForumId");
		List<String> names = new ArrayList<>();
		// Every forum of module moduleId is scanned. A forum whose parentId equals forumId is a
		// child, and if none match the list is empty.
		for (Forum forum : appContext.forumManager.getModule(moduleId).forums) {
			if (forum.parentId.equals(forumId)) {
				children.add(forum);
				names.add(forum.name);
			}
		}
		view.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme()
				? R.color.main_background_dark : R.color.main_background_light));
		// The top padding keeps the first row clear of the app bar.
		view.setPadding(0, getResources().getDimensionPixelSize(R.dimen.app_bar_offset), 0, 0);
		setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// The topic list is looked up in the parent fragment's child fragment manager, next to
		// this fragment.
		ForumTopicFragment topicFragment = (ForumTopicFragment) getParentFragment().getChildFragmentManager()
				.findFragmentById(R.id.forum_topic_root_frame);
		// The id comes from children, not from the adapter, which holds only names.
		topicFragment.navigateToForum(moduleId, children.get(position).id, "-1");
	}
}
