/*
 * Classifies how many elements of a collection or array satisfy a predicate: none, some or all.
 * PufMetrics uses it to test whether every dump holds the start indicator and whether all, some or
 * none of the dumps flipped a bit.
 */
package de.welbevik.pufmetrics.util;

import java.util.Collection;
import java.util.function.Predicate;

public enum Match
{
    NONE,
    SOME,
    ALL;

    /**
     * True for SOME and ALL, which means at least one match or an empty input.
     */
    public boolean some()
    {
        return this != NONE;
    }

    public static <T> Match match(Collection<T> collection, Predicate<T> pred)
    {
        int matches = 0;
        for (T t : collection)
        {
            if(pred.test(t))
                matches++;
        }
        // ALL is tested before NONE, so an empty input yields ALL.
        if(matches == collection.size())
            return ALL;
        if(matches == 0)
            return NONE;
        return SOME;
    }

    public static <T> Match match(T[] array, Predicate<T> pred)
    {
        int matches = 0;
        for (T t : array)
        {
            if(pred.test(t))
                matches++;
        }
        if(matches == array.length)
            return ALL;
        if(matches == 0)
            return NONE;
        return SOME;
    }

    /**
     * A primitive byte[] cannot bind to T[], so it gets its own overload. Each byte is boxed when
     * passed to the predicate.
     */
    public static Match match(byte[] array, Predicate<Byte> pred)
    {
        int matches = 0;
        for (byte t : array)
        {
            if(pred.test(t))
                matches++;
        }
        if(matches == array.length)
            return ALL;
        if(matches == 0)
            return NONE;
        return SOME;
    }
}
