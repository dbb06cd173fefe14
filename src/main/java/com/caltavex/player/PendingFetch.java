package com.caltavex.player;

/**
 * The type of the screens' unused pending-fetch fields.
 */
final class PendingFetch {
}
