/*
 * Stand-in for the ad service, which is not rebuilt: it shows no ad and hides the ad space.
 */
package com.ZalreRix.betaku;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdBannerHelper {
	private AdBannerHelper(){
	}

	static void loadBanner(Activity activity, LinearLayout layout){
		if(layout != null){
			layout.setVisibility(View.GONE);
		}
	}

	static void reset(){
	}
}
