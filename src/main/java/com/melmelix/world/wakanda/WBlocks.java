/*
 * Block-state spec strings are interned as dense int ids in first-seen order, so later code can
 * store small ints instead of strings. id() adds a missing "minecraft:" namespace so that "stone"
 * and "minecraft:stone" share one id, and spec() and name() turn an id back into text. AIR is
 * registered first during class setup, so it is id 0.
 */
package com.melmelix.world.wakanda;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Block-state specs interned once as small int ids. */
public final class WBlocks
{
    private static final ConcurrentHashMap<String, Integer> IDS = new ConcurrentHashMap<>();
    private static final List<String> SPECS = new ArrayList<>();
    public static final int AIR = id("minecraft:air");

    private WBlocks() { }

    public static int id(String spec)
    {
        // A lock-free fast path: both the raw and the normalized spelling are keys in IDS.
        Integer id = IDS.get(spec);
        if (id != null) return id;
        synchronized (SPECS)
        {
            String key = spec.indexOf(':') < 0 ? "minecraft:" + spec : spec;
            Integer again = IDS.get(key);
            if (again == null)
            {
                again = SPECS.size();
                SPECS.add(key);
                IDS.put(key, again);
            }
            // The raw spelling is stored too, so the next lookup of an unqualified name returns at
            // the fast path.
            IDS.put(spec, again);
            return again;
        }
    }

    public static String spec(int id)
    {
        // Any id outside the interned range reads as air.
        synchronized (SPECS) { return id >= 0 && id < SPECS.size() ? SPECS.get(id) : "minecraft:air"; }
    }

    public static int count() { synchronized (SPECS) { return SPECS.size(); } }

    /** The bare block name, without namespace or properties. */
    public static String name(int id)
    {
        String s = spec(id);
        int c = s.indexOf(':'), b = s.indexOf('[');
        return s.substring(c + 1, b < 0 ? s.length() : b);
    }
}
