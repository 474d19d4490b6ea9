/*
 * Shows a paged list of forum conversations for one forum module, whose id comes from the
 * "ARG_MODULE_ID" argument, and hands the tapped conversation to the hosting activity.
 * ConversationLoadTask fetches page pageIndex + 1 in the background and, on success, appends it to
 * the adapter, advances pageIndex and removes the loading footer once a page comes back shorter
 * than pageSize. Scrolling to the last row starts the next page after the previous task has
 * finished. The refresh menu item and a RESULT_FIRST_USER return from the new-conversation screen
 * clear the rows and reset paging to page 0. The fragment relies on callback order: onAttach
 * stores the listener, onCreate sets appContext, and onActivityCreated reads both along with the
 * inflated view.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.oman.news.on.twitter.R;

import lib.core.data.forum.Conversation;
import lib.core.data.forum.ConversationList;
import core.common.api.ForumApi;
import core.common.data.forum.ForumModule;
import core.common.support.BackgroundTask;
import core.common.support.MenuIconTinter;
import core.common.util.ColorHelper;
import core.common.util.DateFormatter;
import core.common.util.DisplayUtils;
import core.common.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
    /**
     * The current or most recent page load. Null means no load has run yet, and only
     * onActivityCreated starts the first one. Scrolling starts a new task only when this one is
     * FINISHED, and refresh only when it is null or FINISHED.
     */
    public ConversationLoadTask loadTask;
    /**
     * Index of the last page loaded successfully. -1 means none, so the next request asks for page
     * 0. It is advanced only in onPostExecute on success.
     */
    public int pageIndex = -1;
    /**
     * Rows requested per page. It is also the threshold for ending paging: a page with fewer rows
     * than this sets hasMore to false.
     */
    public int pageSize = 20;
    /**
     * Loading row at the end of the list. It is removed when the last page arrives and added back
     * by onPreExecute on a reload from page 0.
     */
    public View footerView;
    /**
     * Cleared when a short page arrives. Refresh and a new-conversation result set it back to
     * true.
     */
    public boolean hasMore = true;
    public long moduleId;
    public boolean loading = false;

    public ListView listView;
    public ConversationAdapter adapter;
    public ConversationListener listener;
    public ForumModule forum;
    public ApplicationContext appContext;

    /**
     * Must be implemented by the hosting activity (onAttach checks this). It receives this
     * fragment's module id and the id of the tapped conversation.
     */
    public interface ConversationListener {
        void onLoadRequested(Long moduleId, String conversationId);
    }

    /**
     * Shown instead of the list when no rows are loaded, both after a successful empty load and
     * after a failure with nothing to show.
     */
    public TextView emptyView;

    /**
     * Binds Conversation rows into cards whose layout is chosen by theme. The list passed in is
     * the one ArrayAdapter stores, so conversations.get sees the rows added by addAll and removed
     * by clear.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public List<Conversation> conversations;
        public LayoutInflater inflater;
        public int layoutResId;
        public ApplicationContext appContext;

        /**
         * resource goes only to ArrayAdapter. Because getView is overridden, rows are always
         * inflated from resId instead.
         */
        public ConversationAdapter(Context context, int resource,
                                   List<Conversation> conversations, int resId) {
            super(context, resource, conversations);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.layoutResId = resId;
            this.inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a new
            // row is inflated.
            View view = v;
            try {
                final ViewHolder holder;
                if (v == null) {
                    view = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.author = (TextView) view
                            .findViewById(R.id.conversationauthor);
                    holder.time = (TextView) view
                            .findViewById(R.id.conversationtime);
                    holder.title = (TextView) view
                            .findViewById(R.id.conversationtitle);
                    holder.content = (TextView) view
                            .findViewById(R.id.shortcontent);
                    holder.avatar = (SimpleDraweeView) view
                            .findViewById(R.id.usericon);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // position is an adapter position. ListView has already excluded the header, so no
                // offset is needed here, unlike in onConversationSelected.
                final Conversation conversation = conversations.get(position);

                String username = null;
                String userIcon = null;
                // participants maps a user id to a map of that user's fields. The author's
                // "icon_url" is read as a String and "username" as bytes, which are decoded with
                // the platform default charset.
                if (conversation.participants != null) {
                    if (conversation.participants.containsKey(conversation.authorId)) {
                        HashMap<String, Object> authorInfo = (HashMap<String, Object>) conversation.participants
                                .get(conversation.authorId);
                        if (authorInfo.containsKey("icon_url"))
                            userIcon = (String) authorInfo.get("icon_url");
                        if (authorInfo.containsKey("username"))
                            username = new String((byte[]) authorInfo
                                    .get("username"));
                    }

                    // A non-empty icon URL is loaded through Fresco with animations auto-playing.
                    // Without one, the default avatar for the current theme is shown. The avatar
                    // is touched only when participants is non-null.
                    if (userIcon != null && userIcon.length() > 0) {
                        Uri uri = Uri.parse(userIcon);
                        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                        builder.setAutoPlayAnimations(true);
                        // Passing the view's current controller lets Fresco reuse it when a
                        // recycled row gets a new image.
                        builder.setOldController(holder.avatar.getController());
                        DraweeController controller = builder.build();
                        holder.avatar.setController(controller);
                    }
                    else
                    {
                        if (appContext.themeManager.isDarkTheme())
                        {
                            holder.avatar
                                    .setImageResource(R.drawable.default_avatar_dark);
                        }
                        else
                        {
                            holder.avatar
                                    .setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                }

                // Falls back to the raw author id when no username was found in participants.
                holder.author.setText(username == null ? conversation.authorId : username);

                Date time = conversation.date;
                if (time != null) {
                    holder.time.setVisibility(View.VISIBLE);
                    // A date on the current day shows only the time, and any other date shows the
                    // date, both in the device's default time zone. For example, a post from
                    // earlier today shows its time, while one from yesterday shows its date.
                    if (DateFormatter.isSameDay(time
                            , new Date())) {
                        holder.time.setText(DateFormatter.formatTime(appContext,
                                time, TimeZone.getDefault()));
                    } else {
                        holder.time.setText(DateFormatter.formatDate(appContext,
                                time, TimeZone.getDefault()));
                    }
                } else {
                    // Blanking the text keeps a recycled row from showing the previous
                    // conversation's time.
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText("");
                }

                // Colours are set on every bind, so a row recycled after a theme change still
                // takes the current theme.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.title.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_title));
                    holder.time.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));
                    holder.author.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));
                    holder.content.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_footer));
                } else {
                    holder.title.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_title));
                    holder.time.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));
                    holder.author.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));
                    holder.content.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_footer));
                }

                // A null or empty title hides the title view, and a recycled row shows it again
                // when the next title is present.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(conversation.title);
                } else {
                    holder.title.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return view;
        }
    }

    /**
     * Caches the card's child views so that rebinding a recycled row skips the view lookups.
     */
    public class ViewHolder {
        public TextView author;
        public TextView time;
        public TextView title;
        public TextView content;
        public SimpleDraweeView avatar;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        try {
            // Setup toolbar
            AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
            mainActivity.getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(true);
            mainActivity.getSupportActionBar().setHomeButtonEnabled(true);

            // Without arguments this throws, and the catch below only logs it, leaving the list
            // unset.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            forum = appContext.forumManager.getModule(moduleId);
            emptyView = (TextView) v.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_light));
            }
            listView = (ListView) v.findViewById(R.id.list);
            listView.setVisibility(View.GONE);
            // The spacer header reserves the action bar height plus 2dp at the top of the list. As
            // list position 0, it shifts every conversation down by one.
            View headerView = new View(getActivity());
            headerView.setLayoutParams(new ListView.LayoutParams(
                    ListView.LayoutParams.MATCH_PARENT, getActionBarSize()
                    + DisplayUtils.dpToPx(appContext, 2.0F)));
            headerView.setMinimumHeight(getActionBarSize());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    onConversationSelected(position);
                }
            });

            // Only onScroll acts. The trigger is the last list row (the footer, while present)
            // becoming visible. For example, 20 rows plus the header and footer make 22 items, so
            // firstVisible 17 with 5 visible gives 22 and requests the next page.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    if (hasMore && visibleItemCount > 0
                            && totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount == totalItemCount)
                            && !loading && loadTask != null
                            && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                        loadTask = new ConversationLoadTask();
                        loadTask.execute();
                    }
                }
            });

            // The footer is added here, before any setAdapter call below. Older platform versions
            // reject headers and footers that are added after an adapter has been set.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A finished task means rows were already fetched, so the kept adapter is reattached
            // without a reload. A task that is still running is left alone: its onPostExecute sets
            // the adapter and visibility when it completes.
            if (loadTask != null) {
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
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 8 is the one onOptionsItemSelected uses for the new-conversation screen.
        // RESULT_FIRST_USER from that screen triggers a reload from page 0 without checking
        // whether a load is running.
        if (requestCode == 8
                && resultCode == Activity.RESULT_FIRST_USER) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            pageIndex = -1;
            hasMore = true;
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // Runs before onCreate, so the listener is ready before any row can be tapped.
            listener = (ConversationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConversationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // for using the Options menu
        setHasOptionsMenu(true);

        // Stored here because onActivityCreated, the adapter and the load task all read
        // appContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu
                    .findItem(R.id.menu_new_conversation);
            // The icon tint follows the contrast colour of the action bar background: white icons
            // where the contrast colour is white, grey600 otherwise.
            if (ColorHelper.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.white);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.white);
            } else {
                refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.grey600);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.grey600);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching to a parent. The fragment manager adds the returned view to
        // the container.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_conversation) {
            // A user who is not signed in is sent to the sign-in screen without a result code, so
            // signing in does not reload the list. A signed-in user opens the new-conversation
            // screen with request code 8, which onActivityResult watches.
            if (!forum.isSignedIn()) {
                Intent signInIntent = new Intent(appContext,
                        ForumSignInActivity.class);
                signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                startActivity(signInIntent);
            } else {
                Intent intent = new Intent(appContext,
                        ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                startActivityForResult(intent, 8);
            }
        } else if (itemId == R.id.menu_refresh) {
            // A refresh is ignored while a load is still running. Otherwise the rows are cleared
            // and paging restarts at page 0, as in onActivityResult.
            if (loadTask == null
                    || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                pageIndex = -1;
                hasMore = true;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
        // Returns the superclass result even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Re-enabled each time the menu is prepared, so refresh stays available.
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reads the theme's actionBarSize attribute from the activity and returns it in pixels, or -1
     * when the theme does not define it. The TypedArray is recycled before returning.
     */
    public int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[] {
                R.attr.actionBarSize
        };
        int indexOfActionBarSize = 0;
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data,
                actionBarSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfActionBarSize, -1);
        a.recycle();
        return actionBarSize;
    }

    public final void onConversationSelected(int position) {
        // Position 0 of the list is the spacer header added in onActivityCreated, so list
        // positions run one ahead of adapter positions. For example, the first conversation is
        // clicked as position 1 and read as adapter item 0. The loading footer comes after the
        // last conversation, past the adapter's end, and opens nothing.
        if (position - 1 >= adapter.getCount()) {
            return;
        }
        Conversation entry = adapter.getItem(position - 1);
        appContext.forumState.currentConversation = entry;
        listener.onLoadRequested(moduleId, entry.id);
    }

    /**
     * Needs the fragment's view. Before it exists, the lookup fails and the exception is only
     * logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(
                    R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The bar is hidden only when the fade animation ends, through HideProgressBarListener. With
     * no view, nothing happens.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(
                        R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressBarListener(
                        progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sets the progress bar to GONE at animation end so that it stays hidden after the fade.
     */
    public class HideProgressBarListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressBarListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Fetches one page of conversations for moduleId. The result is null when the request throws,
     * which onPostExecute treats as a failure.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.DataResult<ConversationList>> {
        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the fetch, so the empty text is hidden and the progress
            // bar shown while loading.
            emptyView.setVisibility(View.GONE);
            // A reload from the first page brings back the loading footer that the last page removed.
            if (pageIndex == -1 && footerView != null && listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
            }
            showProgressBar();
        }

        @Override
        public ForumApi.DataResult<ConversationList> doInBackground(Void... params) {
            try {
                // Requests the page after the last one loaded. For example, with pageIndex -1 it
                // asks for page 0, and after two successful loads (pageIndex 1) it asks for page
                // 2.
                int page = pageIndex + 1;
                return appContext.forumManager.getConversations(moduleId, page, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.DataResult<ConversationList> result) {
            // A fragment detached during the fetch drops the result, because the views and
            // getActivity() can no longer be used.
            if (!isAdded())
                return;
            if (result != null && result.success && result.data != null
                    && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // Advanced only here, so a failed page is requested again by the next load.
                pageIndex++;

                // The first successful page creates the adapter around that page's own list, with
                // the card layout for the current theme. Later pages, including those after a
                // refresh clears the adapter, are appended with addAll.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext,
                                R.layout.forum_conversation_box,
                                result.data.conversations,
                                R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext,
                                R.layout.forum_conversation_box,
                                result.data.conversations,
                                R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    if (listView.getAdapter() == null)
                        listView.setAdapter(adapter);
                }
                // A page shorter than the page size means there are no further pages
                if (result.data.conversations.size() < pageSize)
                    hasMore = false;

                // For example, with pageSize 20, a page of 7 rows sets hasMore to false and
                // removes the footer, so scrolling stops requesting pages.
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

                // After the first page, the list scrolls to the first conversation just below the
                // spacer header.
                if (pageIndex == 0)
                    listView.setSelectionAfterHeaderView();
                loading = false;
                fadeOutProgressBar();
            } else {
                // On failure the server's message is shown if it is non-empty, otherwise the
                // generic error text. Rows of earlier pages stay shown, so scrolling can ask for the
                // failed page again.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                Toast.makeText(
                        getActivity(),
                        (result != null && result.message != null && result.message.length() > 0) ? result.message
                                : getString(R.string.standard_error_message),
                        Toast.LENGTH_LONG).show();
            }
            fadeOutProgressBar();
        }
    }
}
