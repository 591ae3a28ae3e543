/*
 * Reads player_type from the default shared preferences, using STREAM when it is unset; a stored
 * name that matches no constant makes valueOf throw.
 */
package com.ZalreRix.betaku;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's stored player settings.
 */
final class PodcastPreferences {
	private PodcastPreferences(){
	}

	static PlayerType getPlayerType(Context context){
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
