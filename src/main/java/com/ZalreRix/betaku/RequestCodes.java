package com.ZalreRix.betaku;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so PendingIntents never match
 * one another.
 */
final class RequestCodes {
	/**
	 * The first call returns 1001; incrementAndGet keeps concurrent callers from ever getting the
	 * same code.
	 */
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes(){
	}

	static int next(){
		return last.incrementAndGet();
	}
}
