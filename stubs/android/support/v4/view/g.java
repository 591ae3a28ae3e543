/*
 * Stand-in for the support library's menu-item helper under its shrunk name, which no served
 * library holds: it runs the refresh animation of a menu item whose icon is animatable.
 */
package android.support.v4.view;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public final class g {
	private g(){
	}

	/**
	 * Stops the item's animation.
	 */
	public static void a(MenuItem item){
		Drawable icon = item.getIcon();
		if(icon instanceof Animatable){
			((Animatable) icon).stop();
		}
	}

	/**
	 * Starts the item's animation.
	 */
	public static void b(MenuItem item){
		Drawable icon = item.getIcon();
		if(icon instanceof Animatable){
			((Animatable) icon).start();
		}
	}
}
