/*
 * Decides per tag whether an event at a given time is suppressed, keeping one RateCounter per tag
 * in a size-bounded RateCache. Times are in the caller's units, used alike for window and
 * minInterval.
 */
package com.zenrotro.notificationlistener.service.ratelimit;

public class RateLimiter
{
    private RateCache cache;
    private long window;
    private int maxCount;
    private long minInterval;

    public RateLimiter(long window, int cacheSize, int maxCount, long minInterval)
    {
        this.window = window;
        this.maxCount = maxCount;
        this.minInterval = minInterval;
        cache = new RateCache(cacheSize);
    }

    public boolean isLimited(String tag, long time)
    {
        RateCounter counter = cache.get(tag);

        if(counter == null)
        {
            // A tag's first event is never limited.
            cache.put(tag, new RateCounter(time));
            return false;
        }
        else
        {
            long windowStart = counter.getWindowStart();
            // The window start moves to the time of every call, so window bounds the gap since
            // this tag's previous call. A gap of window or more lowers the count by one.
            counter.setWindowStart(time);

            if(time - windowStart < this.window)
            {
                // With maxCount 2, calls two to four raise the count to 3, and the fifth quick
                // call is the first one checked against minInterval.
                if(counter.getCount() > this.maxCount)
                {
                    if(time - counter.getLastTime() < this.minInterval)
                    {
                        return true;
                    }
                    else
                    {
                        counter.setLastTime(time);
                        return false;
                    }
                }
                else
                {
                    counter.increment();
                    counter.setLastTime(time);
                    return false;
                }
            }
            else
            {
                counter.decrement();
                counter.setLastTime(time);
                return false;
            }
        }
    }
}
