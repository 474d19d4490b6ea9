/*
 * Keeps one user name and one secret per module in a private preferences file, each under a key
 * ending in the module's id, such as "user_name_7" for module 7. save writes both values in one
 * apply, and the getters return null until something has been saved.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import core.common.data.forum.ForumModule;

/**
 * What signs a module's user in again when the app has no session: the user name, and under
 * "user id" the secret that forumManager.signIn takes with it.
 */
public class CredentialStore {
	public final SharedPreferences preferences;

	public CredentialStore(Context context) {
		preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
	}

	public void save(ForumModule module, String userName, String userId) {
		preferences.edit().putString("user_name_" + module.id, userName).putString("user_id_" + module.id, userId).apply();
	}

	public String getUserName(ForumModule module) {
		return preferences.getString("user_name_" + module.id, null);
	}

	public String getUserId(ForumModule module) {
		return preferences.getString("user_id_" + module.id, null);
	}
}
