/*
 * Static helper: two nulls are equal, a single null is not, and anything else uses a.equals(b).
 */
package com.ZalreRix.betaku;

/**
 * Null-safe object comparison.
 */
final class ObjectUtils {
	private ObjectUtils(){
	}

	static boolean equal(Object a, Object b){
		return (a == b) || (a != null && a.equals(b));
	}
}
