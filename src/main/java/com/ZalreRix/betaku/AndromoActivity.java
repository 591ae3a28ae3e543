/*
 * Gives every screen the same start: onCreate lets the subclass set its layout, then turns on the
 * action bar's up button only when the subclass reports a reachable parent. Subclasses answer the
 * layout, toolbar, analytics and parent questions through the abstract methods, and ParentChecker
 * offers them a check built on their parent class names.
 */
package com.ZalreRix.betaku;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content view that the screen names, shows the title in
 * the action bar, and offers the up button when the screen's parent can be reached.
 */
public abstract class AndromoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The subclass's layout is set before the action bar is touched; getActionBar is null when
		// the theme gives none, which is why the call is guarded.
		this.setContentView();
		if(this.isToolbarEnabled() && this.getActionBar() != null){
			this.getActionBar().setDisplayHomeAsUpEnabled(this.isParentReachable());
		}
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId){
		this.setTitle(resId);
	}

	/**
	 * Ends options-menu creation for the screen, which has inflated its own items.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail){
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called once the screen may load its delayed ads; the base has none.
	 */
	public void onDelayedAdLoad(){
	}

	/**
	 * Its answer is what onCreate passes to setDisplayHomeAsUpEnabled.
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

	/**
	 * Tells whether a screen has a parent screen to go up to.
	 */
	public static class ParentChecker {
		/**
		 * True when one of the screen's parent classes is another activity of this app.
		 */
		public boolean isReachable(Activity activity, String tag){
			if(activity instanceof AndromoActivity){
				for(String name : ((AndromoActivity) activity).getParentClassNamesArray()){
					String className = activity.getPackageName() + "." + name;
					// A parent name that resolves to this screen's own class does not count, so a
					// screen that lists only itself, or an empty array, gives false, and so does
					// any activity that is not an AndromoActivity.
					if(!className.equals(activity.getClass().getName())){
						return true;
					}
				}
			}
			return false;
		}
	}
}
