/*
 * Has one value, STREAM, which PodcastPreferences always returns.
 */
package com.bradator.rayvannynyimbompya;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
