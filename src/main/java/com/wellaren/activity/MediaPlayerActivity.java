/*
 * Hosts ExoMediaPlayerFragment as the whole screen and passes it the intent's data URI as a
 * string. The fragment is added only on a fresh start, because after a re-creation the fragment
 * manager restores it with its arguments.
 */
package com.wellaren.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.fragment.ExoMediaPlayerFragment;

/** Shows ExoMediaPlayerFragment for the media address in the intent's data. */
public class MediaPlayerActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			ExoMediaPlayerFragment fragment = new ExoMediaPlayerFragment();
			Bundle args = new Bundle();
			args.putString(ExoMediaPlayerFragment.ARG_MEDIA_URL, getIntent().getDataString());
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
