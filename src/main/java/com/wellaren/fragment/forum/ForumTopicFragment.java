/*
 * Shows one forum module's topics as a paged, pull-to-refresh list, and in subscribed mode it puts
 * the subscribed forums first. Fragment arguments choose the display mode, which picks the
 * forumManager query that TopicLoader runs off the main thread for page pageIndex + 1. The
 * loader's main-thread half turns each result into ForumListItems and appends them to
 * TopicListAdapter. Scrolling to the list end starts the next page, while refresh, the refresh
 * menu item and a new-topic result clear the adapter and reset pageIndex and hasMore before
 * loading again. Clicks, the context menu and the options menu lead to topics, sub-forums,
 * subscription toggling, sharing, search and new topics.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.oman.news.on.twitter.R;

import core.common.api.ForumApi;
import core.common.config.Constants;
import core.common.data.forum.Forum;
import core.common.data.forum.ForumListItem;
import core.common.data.forum.ForumModule;
import core.common.data.forum.Topic;
import core.common.support.BackgroundTask;
import core.common.support.ColorShades;
import core.common.support.MenuIconTinter;
import core.common.util.ColorHelper;
import core.common.util.DateFormatter;
import core.common.util.DisplayUtils;
import core.common.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The hosting activity must implement OnForumSelectedListener, or onAttach throws. The fragment
 * registers itself as the search view's query and close listener, the swipe layout's refresh
 * listener and the observable list's scroll callbacks.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
	/**
	 * Created with the fragment; onRefresh posts to it to stop the refresh spinner after 1000 ms.
	 */
	public final Handler handler = new Handler();
	/**
	 * Set in onAttach by casting the activity; openTopicItem hands each topic selection to it.
	 */
	public OnForumSelectedListener listener;
	public TextView emptyView;
	public ObservableListView listView;
	public ApplicationContext appContext;

	public MainActivity mainActivity;

	/**
	 * Read from "ARG_MODULE_ID" in onActivityCreated and passed to every forumManager call and to
	 * the sign-in, new-topic and search intents.
	 */
	public long moduleId;
	/**
	 * Together with userId, this feeds the Participated, StartedBy and RepliedBy queries.
	 */
	public String userName;
	public String userId;
	public SearchView searchView;
	/**
	 * Only the Search display mode sends this text to searchTopics.
	 */
	public String searchQuery;
	/**
	 * Set in onCreateOptionsMenu; the app-bar search field wired in onResume expands it, and
	 * onQueryTextSubmit collapses it.
	 */
	public MenuItem searchMenuItem = null;

	// Header, Footer and Paging

	public boolean hasMore = true;
	/**
	 * True from TopicLoader.onPreExecute until the start of onPostExecute, so the scroll listener
	 * does not start a second load in that window.
	 */
	public boolean loading = false;
	/**
	 * Index of the last page loaded, with -1 meaning none yet. The loader asks for pageIndex + 1
	 * and increments it only after a successful, non-empty result; after pages 0 and 1 it holds 1,
	 * so the next request is page 2.
	 */
	public int pageIndex = -1;
	/**
	 * Also the threshold for ending paging: a page with fewer topics than this sets hasMore to
	 * false.
	 */
	public int pageSize = 20;
	/**
	 * Loading row added in onActivityCreated while hasMore is true and removed by onPostExecute
	 * once it becomes false.
	 */
	public View footerView;
	/**
	 * Blank spacer row that keeps the first item clear of the toolbar; its presence is what makes
	 * headerCount 1.
	 */
	public View headerView;
	/**
	 * Besides holding the running load, it is the guard for new ones: refresh, the refresh menu
	 * item and end-of-list scrolling start a loader only when this is null or FINISHED.
	 */
	public TopicLoader loadTask;
	/**
	 * Created by the first successful load and kept on the fragment, so onActivityCreated can
	 * attach it again to a recreated list view.
	 */
	public TopicListAdapter adapter;
	public String forumId;
	/**
	 * Read from "ARG_DISPLAY_MODE"; chooses the query in doInBackground and, in
	 * onCreateOptionsMenu, whether the new-thread item and button appear.
	 */
	public Constants.DisplayMode displayMode;
	/**
	 * 1 when the spacer header is added, else 0. List positions count the header, adapter
	 * positions do not, so with a header list position 3 is adapter item 2.
	 */
	public int headerCount;
	public MultiSwipeRefreshLayout swipeRefreshLayout;
	public FloatingActionButton fab;
	/**
	 * Set in onCreateOptionsMenu to true only for the Browse mode; onUpOrCancelMotionEvent shows
	 * or hides the button only when it is true.
	 */
	public boolean showFab = false;

	/**
	 * Looked up by moduleId in onActivityCreated. doInBackground fills its config and account when
	 * missing, and isSignedIn() decides the dimming of read rows, the new-topic path and the
	 * subscribe and search menu items.
	 */
	public ForumModule forum;

	/**
	 * Caches one row's child views through setTag. Topic rows fill the topic fields, while forum
	 * rows fill only forumName and forumIcon.
	 */
	public class ViewHolder {
		public TextView title;
		public TextView author;
		public TextView replyNum;
		public ImageView replyIcon;
		/**
		 * The two breaker images separate the reply, view and time fields; getView decides whether
		 * each is visible from which of those fields are shown.
		 */
		public ImageView breaker;
		public TextView likeNum;
		public ImageView likeIcon;
		public ImageView breaker3;
		public TextView viewNum;
		public ImageView viewIcon;
		public ImageView breaker2;
		public ImageView subscribeIcon;
		public SimpleDraweeView userIcon;
		public TextView shortContent;
		public TextView topicTime;

		public ImageView stickyIcon;
		public ImageView announcementIcon;
		public ImageView closeIcon;
		public RelativeLayout forumTitleLayout;

		public TextView forumTitle;

		public TextView forumName;
		public ImageView forumIcon;

	}

	/**
	 * Backs the list with two row kinds taken from ForumListItem.type: forum cards for subscribed
	 * forums and topic cards for everything else.
	 */
	public class TopicListAdapter extends ArrayAdapter<ForumListItem> {
		public LayoutInflater inflater;
		public ApplicationContext appContext;
		/**
		 * Topic card layout, chosen dark or light by the loader when it creates the adapter; forum
		 * rows pick their layout in getView instead.
		 */
		public int layoutResId;

		public TopicListAdapter(Context context, int textViewResourceId, List<ForumListItem> data, int layoutResId) {
			super(context, textViewResourceId, data);
			appContext = (ApplicationContext) context.getApplicationContext();
			this.layoutResId = layoutResId;
			// The inflater comes from the application context, so rows are not tied to the hosting
			// activity.
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// The list view needs every value from getItemViewType to lie in 0 to 1, which is why
			// getItemViewType returns the type's ordinal.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Reads through the fragment's adapter field, which refers to this adapter once the
			// loader has created and assigned it.
			ForumListItem item = adapter.getItem(position);
			return item.type.ordinal();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			// Because the two kinds report different view types, a recycled convertView always
			// carries a holder built for the same layout as the new item.
			if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {

				try {
					if (row == null) {
						// The theme is only checked at inflation; a recycled row keeps the layout
						// it was first inflated with.
						if (appContext.themeManager.isDarkTheme()) {
							row = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						} else {
							row = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
						}
						holder = new ViewHolder();
						holder.forumIcon = (ImageView) row.findViewById(R.id.icon);
						holder.forumName = (TextView) row.findViewById(R.id.title);
						row.setTag(holder);
					} else {
						holder = (ViewHolder) row.getTag();
					}

					final ForumListItem item = adapter.getItem(position);
					holder.forumName.setText(item.forumName);

					if (appContext.themeManager.isDarkTheme()) {
						// Name and icon are dimmed to the footer color when the forum tracks read
						// status, the user is signed in and the forum has no new post; otherwise
						// they use the title color.
						if (forum.supportsReadStatus() && forum.isSignedIn() && !item.hasNewPost) {
							holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (forum.supportsReadStatus() && forum.isSignedIn() && !item.hasNewPost) {
							holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
						} else {
							holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}

				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

			} else {
				try {
					if (row == null) {
						// Topic rows use the theme-specific card layout given to the constructor.
						row = inflater.inflate(layoutResId, null, false);
						holder = new ViewHolder();
						holder.title = (TextView) row.findViewById(R.id.topictitle);
						holder.replyNum = (TextView) row.findViewById(R.id.reply_num);
						holder.replyIcon = (ImageView) row.findViewById(R.id.reply_icon);
						holder.breaker = (ImageView) row.findViewById(R.id.breaker);
						holder.likeNum = (TextView) row.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView) row.findViewById(R.id.like_icon);
						holder.breaker3 = (ImageView) row.findViewById(R.id.breaker3);
						holder.viewNum = (TextView) row.findViewById(R.id.view_num);
						holder.viewIcon = (ImageView) row.findViewById(R.id.view_icon);
						holder.breaker2 = (ImageView) row.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView) row.findViewById(R.id.subscribe_icon);
						holder.author = (TextView) row.findViewById(R.id.topicauthor);
						holder.shortContent = (TextView) row.findViewById(R.id.shortcontent);
						holder.topicTime = (TextView) row.findViewById(R.id.topictime);
						holder.userIcon = (SimpleDraweeView) row.findViewById(R.id.usericon);

						holder.stickyIcon = (ImageView) row.findViewById(R.id.topic_sticky);
						holder.announcementIcon = (ImageView) row.findViewById(R.id.topic_ann);
						holder.closeIcon = (ImageView) row.findViewById(R.id.close);
						holder.forumTitleLayout = (RelativeLayout) row.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = (TextView) row.findViewById(R.id.forumtitle);
						row.setTag(holder);
					} else {
						holder = (ViewHolder) row.getTag();
					}

					final ForumListItem item = adapter.getItem(position);

					if (appContext.themeManager.isDarkTheme()) {
						// Same read-status rule as forum rows: a signed-in user's topics without
						// new posts get the dimmer footer color.
						if (forum.supportsReadStatus() && forum.isSignedIn() && !item.hasNewPost) {
							holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (forum.supportsReadStatus() && forum.isSignedIn() && !item.hasNewPost) {
							holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						} else {
							holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}

					if (item.isDeleted) {
						// OR-ing in, and below AND-ing out, the strike-through bit changes only
						// that flag and clears it again on recycled rows. A deleted topic shows
						// struck through, and the same row reused for a live topic loses the line.
						holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.title.setPaintFlags(holder.title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}
					holder.title.setText(item.title);

					// The author, counts, time and preview always use the footer color for the
					// theme, whatever the read state.
					if (appContext.themeManager.isDarkTheme()) {
						holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}

					// Falls back from authorName to authorDisplayName to authorUserName, and shows
					// empty text when all three are null.
					String authorName = item.authorName;
					if (authorName == null) {
						authorName = item.authorDisplayName;
					}
					if (authorName == null) {
						authorName = item.authorUserName;
					}
					if (authorName == null) {
						holder.author.setText("");
					} else {
						holder.author.setText(authorName);
					}

					// A count of zero or less hides both the number and its icon rather than
					// showing 0.
					if (item.viewCount > 0) {
						holder.viewNum.setText(String.valueOf(item.viewCount));
						holder.viewNum.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewNum.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}

					if (item.replyCount > 0) {
						holder.replyNum.setText(String.valueOf(item.replyCount));
						holder.replyNum.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyNum.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					// The like count also controls breaker3, so the separator before the likes
					// disappears with them.
					if (item.likeCount > 0) {
						holder.likeNum.setText(String.valueOf(item.likeCount));
						holder.likeNum.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);
					} else {
						holder.likeNum.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}

					// Shows the last reply time, or the post time when there is none. The time
					// alone is shown for today's date, otherwise the date, both in the device's
					// default time zone.
					Date updateDate = item.lastReplyTime;
					if (updateDate == null) {
						updateDate = item.postTime;
					}

					if (updateDate != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						if (DateFormatter.isSameDay(updateDate, new Date())) {
							holder.topicTime.setText(DateFormatter.formatTime(appContext, updateDate, TimeZone.getDefault()));
						} else {
							holder.topicTime.setText(DateFormatter.formatDate(appContext, updateDate, TimeZone.getDefault()));
						}
					} else {
						holder.topicTime.setVisibility(View.GONE);
						holder.topicTime.setText("");
					}

					// A null or empty preview hides the preview view entirely.
					if (item.shortContent != null && item.shortContent.length() > 0) {
						holder.shortContent.setText(item.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else {
						holder.shortContent.setVisibility(View.GONE);
					}

					// A non-empty avatar URL is parsed and handed to the image view; otherwise the
					// theme's default avatar drawable is shown.
					if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
						Uri uri = Uri.parse(item.avatarUrl);
						holder.userIcon.setImageURI(uri);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.userIcon.setImageResource(R.drawable.default_avatar_light);
						}
					}

					if (item.isClosed) {
						holder.closeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closeIcon.setVisibility(View.GONE);
					}

					if (item.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (item.isAnnouncement) {
						holder.announcementIcon.setVisibility(View.VISIBLE);
					} else {
						holder.announcementIcon.setVisibility(View.GONE);
					}

					// Both separators are reset first and then set again from how many of the
					// reply count, view count and time are visible.
					holder.breaker.setVisibility(View.GONE);
					holder.breaker2.setVisibility(View.GONE);

					int index = 0;

					if (holder.replyNum.getVisibility() == View.VISIBLE) {
						index++;
					}

					if (holder.viewNum.getVisibility() == View.VISIBLE) {
						index++;
					}

					if (holder.topicTime.getVisibility() == View.VISIBLE) {
						index++;
					}

					// Three visible fields show both separators. With two visible, reply and view
					// without time shows only breaker, and any other pair shows only breaker2; for
					// example, reply hidden with view and time shown gives index 2 and only
					// breaker2. With zero or one visible, both stay hidden.
					if (index == 3) {
						holder.breaker.setVisibility(View.VISIBLE);
						holder.breaker2.setVisibility(View.VISIBLE);
					} else if (index == 2) {
						if (holder.replyNum.getVisibility() == View.VISIBLE && holder.viewNum.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
							holder.breaker.setVisibility(View.VISIBLE);
							holder.breaker2.setVisibility(View.GONE);
						} else {
							holder.breaker.setVisibility(View.GONE);
							holder.breaker2.setVisibility(View.VISIBLE);
						}
					}

					if (item.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}

				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}

			return row;
		}

	}

	/**
	 * Loads one page for the current display mode: doInBackground stores results in the fields
	 * below, and onPostExecute, on the main thread, turns them into list items. It reads and
	 * changes the fragment's pageIndex, hasMore, loading and adapter, so only one loader should
	 * run at a time.
	 */
	public class TopicLoader extends BackgroundTask<Void, Void, Boolean> {

		/**
		 * Regular topics for the page; on the first Browse page the pinned and announcement topics
		 * are later inserted in front of them.
		 */
		public List<Topic> topics;
		public List<Topic> pinnedTopics;
		public List<Topic> announcementTopics;

		/**
		 * Filled only on page 0 of the Subscribed mode and shown as forum rows above the topics.
		 */
		public List<Forum> subscribedForums;
		/**
		 * Only the StartedBy and RepliedBy results can set this to false. onPostExecute then shows
		 * their message and adds nothing, even though doInBackground returned TRUE.
		 */
		public boolean success = true;
		public String errorMessage;

		public TopicLoader() {
		}

		@Override
		public void onPreExecute() {
			loading = true;
			// A reload from the first page brings back the loading footer that the last page removed.
			if (pageIndex == -1 && footerView != null && listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView);
			}
			// The spinner is shown only when nothing is listed yet, so loading later pages leaves
			// the rows visible and relies on the footer.
			if (adapter == null || adapter.getCount() == 0) {
				showProgress();
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// The first load after a reset turns pageIndex -1 into page 0.
				int page = pageIndex + 1;
				// The module config and account are loaded only when missing. With no session, the
				// stored user name and user id are used to sign in before the account is loaded.
				if (forum.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}
				if (forum.account == null) {
					if (!appContext.forumManager.hasSession()) {
						String tmpUserName = appContext.credentialStore.getUserName(forum);
						String tmpUserId = appContext.credentialStore.getUserId(forum);
						appContext.forumManager.signIn(tmpUserName, tmpUserId);
					}
					appContext.forumManager.loadAccount(moduleId);
				}

				// Page 0 of Browse also fetches the "TOP" and "ANN" lists with the same page and
				// size, which onPostExecute merges in front of the regular topics.
				if (displayMode == Constants.DisplayMode.Browse) {
					if (page == 0) {
						pinnedTopics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "TOP");
						announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "ANN");
					}
					topics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "");
				} else if (displayMode == Constants.DisplayMode.Subscribed) {
					// For page 0 the subscribed-forum list is reloaded and read back, so forums
					// appear only with the first page.
					topics = appContext.forumManager.getSubscribedTopics(moduleId, page, pageSize);
					if (page == 0) {
						appContext.forumManager.loadSubscribedForums(moduleId);
						subscribedForums = appContext.forumManager.getSubscribedForums(moduleId);
					}
				} else if (displayMode == Constants.DisplayMode.Participated) {
					topics = appContext.forumManager.getParticipatedTopics(moduleId, page, pageSize, userName, userId);
				} else if (displayMode == Constants.DisplayMode.Unread) {
					topics = appContext.forumManager.getUnreadTopics(moduleId, page, pageSize);
				} else if (displayMode == Constants.DisplayMode.Timeline) {
					topics = appContext.forumManager.getTimelineTopics(moduleId, page, pageSize);
				} else if (displayMode == Constants.DisplayMode.StartedBy) {
					// StartedBy and RepliedBy make a single call with no paging, so hasMore is
					// cleared afterwards and no second page is requested. A null result leaves
					// topics null and success true, which onPostExecute shows as an empty list.
					ForumApi.DataResult<List<Topic>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
					if (result != null) {
						topics = result.data;
						success = result.success;
						errorMessage = result.message;
					}

					hasMore = false;
				} else if (displayMode == Constants.DisplayMode.RepliedBy) {
					ForumApi.DataResult<List<Topic>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
					if (result != null) {
						topics = result.data;
						success = result.success;
						errorMessage = result.message;
					}

					hasMore = false;
				} else if (displayMode == Constants.DisplayMode.Search) {
					topics = appContext.forumManager.searchTopics(moduleId, page, pageSize, searchQuery);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				// Any exception ends the load with FALSE, which onPostExecute reports with the
				// standard error message.
				return Boolean.FALSE;
			}

			return Boolean.TRUE;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// Whatever the outcome, the load is over, so scrolling may ask for a page again.
				loading = false;
				// When the fragment is no longer attached, nothing touches the views; loading has
				// already been reset so a later load is not blocked.
				if (!isAdded()) {
					return;
				}

				// On an unsuccessful result pageIndex is not advanced. Rows already listed stay
				// visible, and only an empty list switches to the empty view.
				if (!success) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}

					if (adapter != null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					fadeOutProgress();
					return;
				}

				if (result != null && result) {
					// Nothing came back in either list, so the empty view is shown and pageIndex
					// stays where it was.
					if (topics == null && subscribedForums == null) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						fadeOutProgress();
						return;
					} else {

						// Increment page index
						pageIndex++;
						// Subscribed forums can come without a topic list, which then counts as empty.
						if (topics == null) {
							// A Subscribed first page with forums but no topics gets an empty
							// topic list, so the code below can treat both lists the same way.
							topics = new ArrayList<>();
						}

						// Every non-deleted pinned topic is flagged sticky and inserted at index
						// 0, then every non-deleted announcement is flagged and inserted at index
						// 0. Pinned [A, B] and announcements [X] in front of regular topics R give
						// [X, B, A, R...].
						if (pageIndex == 0) {
							if (pinnedTopics != null && pinnedTopics.size() > 0) {
								for (Topic pinnedTopic : pinnedTopics) {
									if (pinnedTopic.isDeleted) {
										continue;
									} else {
										pinnedTopic.isSticky = true;
										topics.add(0, pinnedTopic);
									}
								}
							}

							if (announcementTopics != null && announcementTopics.size() > 0) {
								for (Topic announcementTopic : announcementTopics) {
									if (announcementTopic.isDeleted) {
										continue;
									} else {
										announcementTopic.isAnnouncement = true;
										topics.add(0, announcementTopic);
									}
								}
							}
						}

						// Forum rows come first, so on the Subscribed first page the subscribed
						// forums sit above the topics.
						List<ForumListItem> items = new ArrayList<>();
						if (subscribedForums != null && subscribedForums.size() > 0) {
							for (Forum subscribedForum : subscribedForums) {
								ForumListItem item = new ForumListItem();
								item.type = ForumListItem.ItemType.Forum;
								item.forumId = subscribedForum.id;
								item.forumName = subscribedForum.name;

								item.hasNewPost = subscribedForum.hasNewPost;

								items.add(item);
							}
						}

						// Copies every topic field the rows and later screens may read into a
						// Topic-type list item.
						for (Topic topic : topics) {
							ForumListItem item = new ForumListItem();
							item.type = ForumListItem.ItemType.Topic;
							item.forumId = topic.forumId;
							item.topicId = topic.topicId;
							item.title = topic.title;
							item.isSticky = topic.isSticky;
							item.isAnnouncement = topic.isAnnouncement;
							item.isClosed = topic.isClosed;
							item.isDeleted = topic.isDeleted;
							item.replyCount = topic.replyCount;
							item.hasNewPost = topic.hasNewPost;
							item.viewCount = topic.viewCount;
							item.authorName = topic.authorName;
							item.authorDisplayName = topic.authorDisplayName;
							item.authorUserName = topic.authorUserName;
							item.likeCount = topic.likeCount;
							item.lastReplyTime = topic.lastReplyTime;
							item.postTime = topic.postTime;
							item.shortContent = topic.shortContent;
							item.avatarUrl = topic.avatarUrl;
							item.isSubscribed = topic.isSubscribed;
							item.htmlText = topic.htmlText;
							item.allowHtml = topic.allowHtml;
							item.allowBbCode = topic.allowBbCode;
							item.allowSmilies = topic.allowSmilies;
							item.style = topic.style;
							item.colorCode = topic.colorCode;
							item.importance = topic.importance;

							items.add(item);
						}

						// The first successful load creates the adapter around this page's items
						// and attaches it. Later pages are appended, and the adapter is attached
						// again if the list view was recreated without one.
						if (adapter == null) {
							if (appContext.themeManager.isDarkTheme()) {
								adapter = new TopicListAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
							} else {
								adapter = new TopicListAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
							}
							listView.setAdapter(adapter);
						} else {
							adapter.addAll(items);
							if (listView.getAdapter() == null) {
								listView.setAdapter(adapter);
							}
						}

						// A short page means there are no more pages
						if (topics.size() < pageSize) {
							// The first Browse page counts the merged pinned and announcement
							// topics too: 18 regular topics plus 3 pinned make 21, which is not
							// less than 20, so paging continues.
							hasMore = false;
						}

						// Removing the footer once paging ends keeps the loading row off the
						// bottom of a complete list.
						if (!hasMore) {
							listView.removeFooterView(footerView);
						}

						if (adapter == null || adapter.getCount() == 0) {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						} else {
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}

						if (pageIndex == 0) {
							// Only a fresh first page scrolls back to the first row below the
							// header.
							listView.setSelectionAfterHeaderView();
						}

						fadeOutProgress();
					}
				} else {
					// doInBackground threw, so the standard error message is shown and pageIndex
					// is left unchanged.
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
					// Rows of earlier pages stay shown, so scrolling can ask for the failed page again.
					if (adapter == null || adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					fadeOutProgress();
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Subscribes to or unsubscribes from one topic, given its adapter position with the header
	 * already subtracted. The progress bar shows for the duration.
	 */
	public class SubscribeToggleTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {
		public ForumListItem item;
		public int position;

		public SubscribeToggleTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgress();
			try {
				item = adapter.getItem(position);
				// Rows that are missing or are forum rows have no topic id to act on, so the task
				// asks to be cancelled.
				if (item == null || item.type != ForumListItem.ItemType.Topic) {
					cancel(false);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public ForumApi.ActionResult doInBackground(Void... params) {
			try {
				// Flips the item's isSubscribed flag from its current value before the call, then
				// calls unsubscribeTopic or subscribeTopic to match the old value.
				if (item.isSubscribed) {
					item.isSubscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
				} else {
					item.isSubscribed = true;
					return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			// A null result after an exception is reported below as the standard error message.
			return null;
		}

		@Override
		public void onPostExecute(ForumApi.ActionResult result) {
			fadeOutProgress();
			// Success shows nothing; a failure shows the server's message when it has one,
			// otherwise the standard error text.
			if (result == null || !result.success) {
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Sets the progress bar to GONE when its fade-out animation ends, so a later showProgress can
	 * bring it back with a visibility change alone.
	 */
	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progress) {
			progressBar = progress;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Maps a list position (header rows included) to an on-screen child. For example, with the first visible position
	 * 10, position 12 is child 2. Positions off screen return null.
	 */
	public final View getChildViewAt(int position) {
		try {
			if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
				return null;
			}
			return listView.getChildAt(position - listView.getFirstVisiblePosition());
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	/**
	 * Does nothing once the fragment has no view. Otherwise it starts the fast fade on the
	 * progress bar, and the listener hides the bar at the end.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new FadeOutListener(progress));
				progress.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Takes an adapter position. Passing "-1" as the current forum id means only the forum's own
	 * structure decides which screen opens.
	 */
	public final void openForumItem(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			navigateToForum(moduleId, item.forumId, "-1");
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void navigateToForum(Long moduleId, String forumId, String currentForumId) {
		try {
			// For sub-forums, may or may not have sub forum, so always navigate to it but don't allow browsing if no
			// subforum
			ForumModule forum = appContext.forumManager.getModule(moduleId);
			// An unknown forum id opens nothing.
			Forum forumItem = appContext.forumManager.getForum(moduleId, forumId);
			if (forumItem == null) {
				return;
			}

			// For forums that are not sub-only, scans the module's whole forum list for any entry
			// whose parentId equals this forum id.
			boolean hasChildren = false;
			if (!forumItem.isSubOnly) {
				for (Forum child : forum.forums) {
					if (child.parentId.equals(forumId)) {
						hasChildren = true;
						break;
					}
				}
			}

			// With && binding tighter than ||, this opens a topic list when the forum is not
			// sub-only and has no children, or when currentForumId matches forumId. Otherwise a
			// browse screen opens so the sub-forums can be picked.
			if (!forumItem.isSubOnly && !hasChildren || currentForumId == forumId) {
				// The new topic list is Browse mode for this forum and replaces the topic root
				// frame of the parent fragment's child manager. It goes on the back stack so Back
				// returns here.
				ForumTopicFragment topicFragment = new ForumTopicFragment();
				Bundle args = new Bundle();
				args.putString("ARG_FORUM_ID", forumId);
				args.putLong("ARG_MODULE_ID", moduleId);
				args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
				topicFragment.setArguments(args);

				FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment");
				transaction.addToBackStack("ForumTopicFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// commitAllowingStateLoss lets the transaction run even after the activity has
				// saved its state, at the cost of not restoring it.
				transaction.commitAllowingStateLoss();
			} else {
				ForumBrowseFragment browseFragment = new ForumBrowseFragment();
				Bundle args = new Bundle();
				// The browse screen reads its own argument keys, "ForumId" and "ModuleId", not the
				// "ARG_" keys used by this fragment.
				args.putString("ForumId", forumId);
				args.putLong("ModuleId", moduleId);
				browseFragment.setArguments(args);

				FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
				transaction.addToBackStack("ForumBrowseFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Takes an adapter position and ignores forum rows.
	 */
	public final void openTopicItem(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			if (item == null) {
				return;
			}
			if (item.type != ForumListItem.ItemType.Topic) {
				return;
			}

			// The chosen item is stored in the shared forum state before the listener call, so the
			// screen that opens can read the full item.
			appContext.forumState.selectedItem = item;
			listener.onTopicSelected(moduleId, item.forumId, item.topicId);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Reads actionBarSize from the activity's styled attributes as a pixel size, or -1 when it is
	 * not defined, and recycles the array after the read. Both the header spacer and the refresh
	 * spinner offset use it.
	 */
	public int getActionBarHeight() {

		TypedValue tv = new TypedValue();
		int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };

		TypedArray typedArray = getActivity().obtainStyledAttributes(
				tv.data, actionBarSizeAttr);

		int actionBarHeight = typedArray.getDimensionPixelSize( 0, -1 );
		typedArray.recycle();

		return actionBarHeight;

	}

	/**
	 * Configured only for MainActivity hosts from onCreateOptionsMenu. It links the search widget
	 * to the activity's searchable configuration and routes submit and close to this fragment.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				SearchableInfo searchInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchInfo);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Takes an adapter position and ignores forum rows. The shared text is the title, a blank line
	 * and the topic URL built by ForumApi.getTopicUrl, with the title also as the subject, sent
	 * through the system chooser.
	 */
	public final void shareTopic(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			if (item == null) {
				return;
			}
			if (item.type != ForumListItem.ItemType.Topic) {
				return;
			}

			String url = ForumApi.getTopicUrl(forum, item.topicId, item.title, item.forumId, item.isAnnouncement);

			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_SUBJECT, item.title);
			share.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
			share.setType("text/plain");
			startActivity(Intent.createChooser(share, getString(R.string.share)));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		} catch (Error r) {
			ErrorLogger.logError(r);
		}
	}

	public final void showProgress() {
		try {
			ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Takes a list position that includes the header. The on-screen row is found with that
	 * position, while the item and the task use position - headerCount; with one header, list
	 * position 5 is adapter item 4.
	 */
	public final void toggleSubscribe(int position) {
		try {
			ForumListItem item = adapter.getItem(position - headerCount);
			// The row's icon is switched at once to the opposite of the current flag, before
			// SubscribeToggleTask sends the change.
			if (item.isSubscribed) {
				getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
			} else {
				getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
			}

			SubscribeToggleTask task = new SubscribeToggleTask(position - headerCount);
			task.execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		} catch (Error r) {
			ErrorLogger.logError(r);
		}
	}

	/**
	 * Called when a fragment is first attached to its activity. onCreate(Bundle) will be called after this.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			listener = (OnForumSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
		}
	}

	/**
	 * Called to do initial creation of a fragment. This is called after onAttach(Activity) and before onCreateView(LayoutInflater, ViewGroup, Bundle).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu would not run, and it is what sets showFab,
		// searchMenuItem and the search view.
		setHasOptionsMenu(true);
		// mainActivity stays null under other hosts, which disables the toolbar hiding in
		// onUpOrCancelMotionEvent.
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	/**
	 * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical fragments can return null. This will be called between onCreate(Bundle) and onActivityCreated(Bundle).
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters declared on the layout's root are not
		// applied.
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	/**
	 * Set up the UI. We load the list view adapter, register for its callbacks.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {

			Bundle args = getArguments();
			moduleId = args.getLong("ARG_MODULE_ID");
			userName = args.getString("ARG_USER_NAME");
			userId = args.getString("ARG_USER_ID");
			searchQuery = args.getString("ARG_SEARCH_QUERY");

			// Marks this module as the current one in the shared module state before it is looked
			// up.
			appContext.moduleState.setCurrentModule(moduleId);

			forum = appContext.forumManager.getModule(moduleId);

			displayMode = (Constants.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
			if (args.containsKey("ARG_FORUM_ID")) {
				forumId = args.getString("ARG_FORUM_ID");
			}

			View view = getView();
			emptyView = (TextView) view.findViewById(R.id.empty);
			listView = (ObservableListView) view.findViewById(R.id.list);

			headerCount = 0;
			// Only ForumSearchActivity and MainActivity hosts get the spacer. Its height is the
			// action bar height plus 4 dp, plus 50 more dp under MainActivity, so there the spacer
			// is the action bar height plus dpToPx(54).
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerCount = 1;
				int offset = 0;
				if (getActivity() instanceof MainActivity) {
					offset = 50;
				}

				headerView = new View(getActivity());
				headerView.setLayoutParams(new ObservableListView.LayoutParams(ObservableListView.LayoutParams.MATCH_PARENT,
						getActionBarHeight() + DisplayUtils.dpToPx(appContext, 4 + offset)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}

			listView.setScrollViewCallbacks(this);

			fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);
			try {
				// Colors come from the theme config, with the pressed color darkened by 0.2. A
				// parse failure is logged and leaves the button with its default colors.
				fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
				fab.setColorPressed(ColorShades.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			// On first creation showFab is still false here, because onCreateOptionsMenu sets it
			// later and then shows the button itself.
			if (showFab) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			} else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}

			fab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (!forum.isSignedIn()) {
						Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
						signInIntent.putExtra("ARG_MODULE_ID", moduleId);
						startActivity(signInIntent);
					} else {
						Intent newTopicIntent = new Intent(appContext, ForumNewTopicActivity.class);
						newTopicIntent.putExtra("ARG_MODULE_ID", moduleId);
						newTopicIntent.putExtra("ARG_FORUM_ID", forumId);
						// Request code 4 is the one onActivityResult treats as the new-topic
						// result.
						startActivityForResult(newTopicIntent, 4);
					}
				}
			});

			// Both views stay hidden until a load decides between the list and the empty view.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// Long-pressing a row opens the menu built in onCreateContextMenu.
			registerForContextMenu(listView);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// getItemAtPosition takes list positions, header included, which is why the
					// open methods below are given position - headerCount.
					ForumListItem item = (ForumListItem) parent.getItemAtPosition(position);
					// The header and the loading footer rows hold no item.
					if (item == null) {
						return;
					}
					if (item.type == ForumListItem.ItemType.Forum) {
						openForumItem(position - headerCount);
					} else {
						openTopicItem(position - headerCount);
					}
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Auto load more when reach list end
					if (hasMore) {
						// The end is reached when the first visible row plus the visible count
						// equals the total, which counts header and footer. Rows 10 to 17 visible
						// out of 18 means 10 + 8 = 18, so the next page loads.
						if (visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
							if (!loading) {
								// Paging only starts once an earlier loader has FINISHED; the
								// first load is started further down in this method.
								if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
									loadTask = new TopicLoader();
									loadTask.execute();
								}
							}
						}
					}
				}
			});

			// Load & add footer if has more
			if (hasMore) {
				// The footer is added before any adapter is set, and hasMore is true on first
				// creation.
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			if (loadTask != null) {
				// On view recreation a finished loader's adapter is attached again and the list or
				// empty view shown from its count. A loader still running is left alone; its
				// onPostExecute attaches the adapter to the current listView.
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new TopicLoader();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Every submitted query opens a new ForumSearchActivity for this module, and the expanded
		// search action is collapsed.
		Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
		searchIntent.putExtra("ARG_MODULE_ID", moduleId);
		searchIntent.putExtra("ARG_SEARCH_QUERY", query);
		startActivity(searchIntent);
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		// Returning true marks the query as handled, so the search view does not launch its own
		// search.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the search view's default handling.
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new-topic screen returning RESULT_FIRST_USER triggers a full reload from the first
		// page. Unlike refresh, this starts a loader without checking whether one is already
		// running.
		if (requestCode == 4) {
			if (resultCode == Activity.RESULT_FIRST_USER) {
				// Refresh feed
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				// Reload from the first page
				pageIndex = -1;
				hasMore = true;
				loadTask = new TopicLoader();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// An UP gesture hides the action button and a DOWN gesture shows it again, both animated
		// and only in modes where showFab is true.
		if (scrollState == ScrollState.UP) {
			if (showFab && !fab.isHidden()) {
				fab.hide(true);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (showFab && fab.isHidden()) {
				fab.show(true);
			}
		}

		// Hide the toolbar when scrolling up and show it again when scrolling down
		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarVisible()) {
					mainActivity.hideToolbar(null);
					// The overlay controller is told each time the toolbar changes, so it can
					// react to the toolbar's new state.
					appContext.overlayController.onToolbarHidden();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarVisible()) {
					mainActivity.showToolbar(null);
					appContext.overlayController.onToolbarShown();
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		// The spinner cycles through these four colors.
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);

		// Determine the scroll distance to start and end the refresh spinner
		final int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		// Both distances are later moved down by the action bar height plus 50 dp, so the spinner
		// appears below the toolbar.
		final int swipeDistance = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

		// Offset the refresh spinner below the toolbar
		swipeRefreshLayout.setProgressViewOffset(false, swipeStart + getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50),
				swipeDistance + getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50));

		swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

		if (appContext.themeManager.isDarkTheme()) {
			// The background follows the theme so no other color shows around the cards.
			swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}

	}

	@Override
	public void onRefresh() {
		// Set the refresh indicator to stop after 1 secs
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The spinner is stopped after one second whether or not the load has finished;
				// the progress bar reports the load itself.
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 1000);

		// Refresh contents
		if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
			// For the Subscribed mode the cached subscriptions are dropped, so page 0 fetches the
			// subscribed forums again. A refresh while a load is running does nothing beyond
			// stopping the spinner.
			if (displayMode == Constants.DisplayMode.Subscribed) {
				appContext.forumManager.resetSubscribedCache(moduleId);
			}

			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// Resetting to -1 and re-enabling paging makes the new loader request page 0 and bring
			// back the footer.
			pageIndex = -1;
			hasMore = true;
			loadTask = new TopicLoader();
			loadTask.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records the current screen type with the shared screen tracker.
		appContext.screenTracker.setCurrentScreen(Constants.ScreenType.FeedArticleView);

		TextView appSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
		if (appSearch != null) {
			appSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the app-bar search field expands the search action item set up in
					// onCreateOptionsMenu.
					searchMenuItem.expandActionView();
				}
			});

			// Search bar mode 2 shows the separate app-bar search field; any other mode hides it.
			if (appContext.preferences.getSearchBarMode() == 2) {
				appSearch.setVisibility(View.VISIBLE);
			} else {
				appSearch.setVisibility(View.GONE);
			}
		}

		this.setMenuVisibility(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The context menu's position counts the header, so headerCount is subtracted to reach
			// the adapter item; a null title leaves the menu without a header title.
			ForumListItem topic = adapter.getItem(info.position - headerCount);
			if (topic.title != null) {
				menu.setHeaderTitle(topic.title);
			}

			getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

			MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
			// Subscription changes need a signed-in user, so the toggle is hidden otherwise.
			if (!forum.isSignedIn()) {
				toggleSubscribeItem.setVisible(false);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ensure only the visible fragment reacts to this
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					// toggleSubscribe receives the list position and subtracts the header itself,
					// while shareTopic gets the adapter position here.
					toggleSubscribe(info.position);
					return true;
				} else if (item.getItemId() == R.id.menu_share) {
					shareTopic(info.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					// The three jump items are consumed here by returning true, with no further
					// action.
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				}
				return super.onContextItemSelected(item);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return super.onContextItemSelected(item);
			}
		}
		// Returning false lets another fragment that also received the selection handle it.
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(R.id.menu_search);

			// Search bar mode 1 makes the search item visible here, but the next block sets
			// visibility again: the item ends visible only when the user is signed in or guest
			// search is on, and the host is MainActivity.
			if (appContext.preferences.getSearchBarMode() == 1) {
				searchMenuItem.setVisible(true);
			}

			// Show or hide searching option
			if (!forum.isSignedIn() && !forum.isGuestSearchEnabled()) {
				searchMenuItem.setVisible(false);
			} else {
				searchMenuItem.setVisible(true);
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			}

			MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);

			MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);
			// New topics can only be started from a forum's own Browse list, so the menu item and
			// the floating button both follow that mode and switch without animation.
			newThreadItem.setVisible(displayMode == Constants.DisplayMode.Browse);

			if (displayMode == Constants.DisplayMode.Browse) {
				showFab = true;
			} else {
				showFab = false;
			}

			if (showFab) {
				fab.show(false);
			} else {
				fab.hide(false);
			}

			// Icons are tinted white when the contrast color for the action bar background is
			// white, otherwise grey600, so they stay readable on that bar.
			if (ColorHelper.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.white);

				newThreadItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newThreadItem, R.color.white);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);

			} else {
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);

				newThreadItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newThreadItem, R.color.grey600);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);

			}

			MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
			// Subscribe toggling belongs to the context menu, so this item stays hidden in the
			// options menu.
			toggleSubscribeItem.setVisible(false);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_refresh);
		// The refresh item is enabled again each time the menu is prepared.
		item.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Same reset as onRefresh, but without the swipe spinner, and ignored while a load is
			// running.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				if (displayMode == Constants.DisplayMode.Subscribed) {
					appContext.forumManager.resetSubscribedCache(moduleId);
				}

				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				hasMore = true;
				loadTask = new TopicLoader();
				loadTask.execute();
			}
			break;
		case R.id.menu_new_thread:
			// A user who is not signed in is sent to sign in first; otherwise the new-topic screen
			// opens with request code 4 so a posted topic triggers a reload.
			if (!forum.isSignedIn()) {
				Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
				signInIntent.putExtra("ARG_MODULE_ID", moduleId);
				startActivity(signInIntent);
			} else {
				Intent newTopicIntent = new Intent(appContext, ForumNewTopicActivity.class);
				newTopicIntent.putExtra("ARG_MODULE_ID", moduleId);
				newTopicIntent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(newTopicIntent, 4);
			}
			break;
		}
		// Both handled items still fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Callback interface that all activities containing this fragment must implement. This mechanism allows activities to be notified of item selections.
	 */
	public interface OnForumSelectedListener {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onTopicSelected(Long moduleId, String forumId, String topicId);
	}
}
