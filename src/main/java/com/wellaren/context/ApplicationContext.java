/*
 * Builds the app's shared state when the process starts. It reads the module and theme settings
 * from resources, creates the forum, theme and credential services, and makes the configured
 * module current. Screens reach these fields by casting getApplicationContext(). The nested holder
 * classes are plain mutable fields that any screen holding them can read and write.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.res.Resources;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.oman.news.on.twitter.R;

import core.common.config.Constants;
import core.common.data.forum.ForumListItem;
import core.common.data.forum.ForumModule;
import lib.core.data.forum.Conversation;

/**
 * The application: holds the app-wide state and services the screens read, set up from the
 * settings in res/values/settings.xml.
 */
public class ApplicationContext extends Application {
	public static class ModuleState {
		public long currentModuleId;

		public void setCurrentModule(long moduleId) {
			currentModuleId = moduleId;
		}
	}

	public static class ForumState {
		public ForumListItem selectedItem;
		public Conversation currentConversation;
	}

	/** Keeps an overlay (the search bar under the toolbar) hidden and shown with the toolbar. */
	public static class OverlayController {
		/**
		 * Null until MainActivity sets it; until then both methods do nothing.
		 */
		public View overlay;

		public void onToolbarHidden() {
			if (overlay != null) {
				// Slides the overlay up by its own bottom edge, the same rule MainActivity applies
				// to the toolbar.
				overlay.animate().translationY(-overlay.getBottom()).start();
			}
		}

		public void onToolbarShown() {
			if (overlay != null) {
				overlay.animate().translationY(0).start();
			}
		}
	}

	public static class ScreenTracker {
		public Constants.ScreenType currentScreen;

		public void setCurrentScreen(Constants.ScreenType screen) {
			currentScreen = screen;
		}
	}

	/**
	 * searchBarMode is an int taken from resources as it is; nothing here checks its range.
	 */
	public static class Preferences {
		public final int searchBarMode;

		public Preferences(int searchBarMode) {
			this.searchBarMode = searchBarMode;
		}

		public int getSearchBarMode() {
			return searchBarMode;
		}
	}

	public ForumManager forumManager;
	public ThemeManager themeManager;
	public CredentialStore credentialStore;
	public final ModuleState moduleState = new ModuleState();
	public final ForumState forumState = new ForumState();
	public final OverlayController overlayController = new OverlayController();
	public final ScreenTracker screenTracker = new ScreenTracker();
	public Preferences preferences;

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(this);

		Resources res = getResources();
		ForumModule module = new ForumModule();
		// The id comes from an integer resource and is widened to the long key that ForumManager's
		// module map uses.
		module.id = res.getInteger(R.integer.setting_module_id);
		module.name = res.getString(R.string.setting_module_name);
		module.serverUrl = res.getString(R.string.setting_module_server_url);
		module.siteUrl = res.getString(R.string.setting_module_site_url);
		forumManager = new ForumManager(this, module);
		// The configured module becomes current before any screen opens, so MainActivity's default
		// ARG_MODULE_ID and ForumManager.signIn both use it.
		moduleState.setCurrentModule(module.id);
		themeManager = new ThemeManager(res.getBoolean(R.bool.setting_dark_theme),
				res.getString(R.string.setting_action_bar_bg_color), res.getString(R.string.setting_fab_bg_color));
		credentialStore = new CredentialStore(this);
		preferences = new Preferences(res.getInteger(R.integer.setting_search_bar_mode));
	}
}
