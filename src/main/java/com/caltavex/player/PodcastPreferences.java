/*
 * A holder with a private constructor and one static query. The Context argument is never read.
 */
package com.caltavex.player;

import android.content.Context;

/**
 * Where the screens read the kind of source they play, in onStart. The app keeps no such
 * setting: each track of a playlist names its own type, so the answer is always STREAM, the kind
 * of every station's main entry.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static AudioSourceType getSourceType(Context context) {
        return AudioSourceType.STREAM;
    }
}
