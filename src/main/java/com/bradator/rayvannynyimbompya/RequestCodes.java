/*
 * Counts up from 1 under a class lock, so concurrent callers get distinct codes.
 */
package com.bradator.rayvannynyimbompya;

/**
 * Hands out a new PendingIntent request code on each call.
 */
public final class RequestCodes {
    private static int nextCode = 1;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return nextCode++;
    }
}
