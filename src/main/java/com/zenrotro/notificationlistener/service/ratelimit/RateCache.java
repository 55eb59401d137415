/*
 * A bounded map of per-tag rate counters. Once an insertion pushes the size past capacity,
 * LinkedHashMap drops the oldest-inserted entry.
 */
package com.zenrotro.notificationlistener.service.ratelimit;

import java.util.LinkedHashMap;
import java.util.Map;

public class RateCache extends LinkedHashMap<String, RateCounter>
{
    private int capacity;

    RateCache(int capacity)
    {
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, RateCounter> entry)
    {
        return size() > this.capacity;
    }
}
