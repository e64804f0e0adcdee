/*
 * Hands out unique, increasing ints for use as PendingIntent request codes.
 */
package syvito.swahiliradio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each time, so they don't replace each
 * other.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        // Atomic, so codes stay distinct across threads. The first call returns 1001.
        return lastCode.incrementAndGet();
    }
}
