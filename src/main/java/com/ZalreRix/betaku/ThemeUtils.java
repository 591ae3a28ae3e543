/*
 * Static helpers that resolve theme attributes on a context's theme, returning 0 or a fallback
 * when an attribute is unset.
 */
package com.ZalreRix.betaku;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the theme of a context.
 */
final class ThemeUtils {
	private ThemeUtils(){
	}

	/**
	 * The colour an attribute resolves to, or 0 when the theme does not set it.
	 */
	static int getColor(Context context, int attr){
		TypedValue value = new TypedValue();
		// resolveRefs is true, so references are followed to the final colour value.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/**
	 * The resource an attribute names, or 0 when the theme does not set it.
	 */
	static int getResourceId(Context context, int attr){
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static int getPrimaryColor(Context context){
		return getColor(context, R.attr.colorPrimary);
	}

	static Context getThemedContext(Context context, int theme){
		// The wrapper layers the given theme over the context without changing the context's own
		// theme.
		return new ContextThemeWrapper(context, theme);
	}

	/**
	 * The active colour faded by the theme's disabled alpha.
	 */
	static int getInactiveColor(Context context, int activeColor){
		TypedValue value = new TypedValue();
		// Without a themed value, half alpha is used: an opaque colour's 255 becomes
		// Math.round(127.5), which is 128.
		float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
				? value.getFloat() : 0.5f;
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
				Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
