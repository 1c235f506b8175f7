/**
 * Build constants, as the Android build would generate them.
 */
package com.bradator.rayvannynyimbompya;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.bradator.rayvannynyimbompya";
}
