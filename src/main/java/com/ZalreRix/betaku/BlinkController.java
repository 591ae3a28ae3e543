/*
 * The action runs on the looper of the thread that built the controller, because the Handler is
 * created by the field initializer, and repeats every 500 ms.
 */
package com.ZalreRix.betaku;

import android.os.Handler;

/**
 * Runs an action every interval for as long as running is set; the owner posts blinkRunnable
 * to start and removes it to stop.
 */
final class BlinkController {
	final Handler handler = new Handler();
	final int interval = 500;
	boolean running;
	final Runnable blinkRunnable;

	BlinkController(final Runnable action){
		this.blinkRunnable = new Runnable(){
			@Override
			public void run(){
				action.run();
				// Clearing running stops the loop after the run in progress; removing the callback
				// stops it before the next one.
				if(running){
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
