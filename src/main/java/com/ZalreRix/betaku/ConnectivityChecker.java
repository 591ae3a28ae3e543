/*
 * Answers network questions through static methods, using a context stored once by init.
 */
package com.ZalreRix.betaku;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and whether over Wi-Fi. The cache service hands it a
 * context when it starts.
 */
final class ConnectivityChecker {
	private static Context context;

	private ConnectivityChecker(){
	}

	static void init(Context context){
		// Keeping the application context rather than the caller avoids keeping a service or
		// screen alive through the static field; the checks dereference it, so init must run
		// first.
		ConnectivityChecker.context = context.getApplicationContext();
	}

	private static NetworkInfo getActiveNetwork(){
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	static boolean isConnected(){
		NetworkInfo info = getActiveNetwork();
		// No active network, or one still connecting, counts as offline.
		return info != null && info.isConnected();
	}

	static boolean isWifiConnected(){
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
