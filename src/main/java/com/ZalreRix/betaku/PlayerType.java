/*
 * Player modes stored by name in preferences; STREAM is also the default when none is stored.
 */
package com.ZalreRix.betaku;

/**
 * How the player plays its tracks.
 */
public enum PlayerType {
	STREAM
}
