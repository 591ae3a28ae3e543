/*
 * Turns a screen index into the label a user sees: the index picks a class name from a resource
 * array, the package name is put in front of it, and the package manager's label for that activity
 * is returned, or the app's own label when no such activity is declared.
 */
package com.ZalreRix.betaku;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's activities, by their index in activity_000_classes.
 */
final class ActivityLabels {
	private ActivityLabels(){
	}

	/**
	 * The label of the activity at index, or the app's label for -1 or an activity that is not
	 * declared.
	 */
	static String getLabel(Context context, int index){
		PackageManager pm = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if(index >= 0 && index < classes.length){
			try {
				// Array entries are relative names, so "Main" is looked up as the package name
				// followed by ".Main".
				return pm.getActivityInfo(new ComponentName(context.getPackageName(),
						context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
			} catch(PackageManager.NameNotFoundException e){
				// falls back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
