/*
 * Holds the artist, album and year strings passed to InfoCallback.
 */
package com.bradator.rayvannynyimbompya;

/** Tags of an audio file. A tag the file lacks is null. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
