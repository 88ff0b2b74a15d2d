/*
 * Callback that WakandaStructures registers by id and order; it generates into a WakandaChunk.
 */
package com.melmelix.world.wakanda;

@FunctionalInterface
public interface WakandaStructureGenerator {
    void generate(WakandaChunk out);
}
