/*
 * Answers player preference queries; getPlayerType ignores the context and always returns STREAM.
 */
package com.bradator.rayvannynyimbompya;

import android.content.Context;

/**
 * Player preferences. The app only streams.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
