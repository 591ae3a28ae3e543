package com.ZalreRix.betaku;

/**
 * Held by the player while it is bound to the cache service; it carries no state of its own.
 */
final class AudioCacheHelper {
}
