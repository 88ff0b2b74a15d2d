package com.melmelix.world.wakanda;

/** A road through the city: a poly-line of nodes at one width. */
public record Road(
        String id, int width,
        int[] xs, int[] zs,
        String from, String to
) {
    /**
     * Node count taken from xs, which is assumed to have the same length as zs.
     */
    public int nodes() { return xs.length; }
}
