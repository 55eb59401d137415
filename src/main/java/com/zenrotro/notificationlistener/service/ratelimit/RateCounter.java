/*
 * Holds per-tag state for RateLimiter: the start of the current window, the time of the last
 * allowed event and a running count.
 */
package com.zenrotro.notificationlistener.service.ratelimit;

public class RateCounter
{
    private long windowStart;
    private long lastTime;
    private int count;

    public RateCounter(long time)
    {
        this.count = 0;
        this.windowStart = time;
        this.lastTime = time;
    }

    public void setLastTime(long time)
    {
        this.lastTime = time;
    }

    public void setWindowStart(long windowStart)
    {
        this.windowStart = windowStart;
    }

    public long getLastTime()
    {
        return this.lastTime;
    }

    public long getWindowStart()
    {
        return this.windowStart;
    }

    public int getCount()
    {
        return this.count;
    }

    public void increment()
    {
        this.count++;
    }

    public void decrement()
    {
        // Stops at zero, so repeated quiet periods cannot make the count negative.
        if (this.count > 0)
            this.count--;
    }
}
