package com.bradator.rayvannynyimbompya;

/** Marker type of the audio cache service as held by the activities. */
public interface MetadataLoader {
}
