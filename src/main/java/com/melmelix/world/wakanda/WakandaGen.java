package com.melmelix.world.wakanda;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generation entry for one Wakanda chunk: raw terrain first, then every registered
 * structure generator, then flora. A failing generator is reported once and skipped
 * rather than taking the chunk with it.
 */
public final class WakandaGen {

    private WakandaGen() {}

    public static void generateChunk(WakandaChunk chunk) {
        WakandaTerrain.generate(chunk);
        for (WakandaStructures.Entry entry : WakandaStructures.all()) {
            try {
                entry.generator().generate(chunk);
            } catch (RuntimeException e) {
                // A failure is printed once per generator id across all chunks. The concurrent set
                // allows chunks to generate on several threads.
                if (WARNED.add(entry.id())) {
                    System.err.println("[melmelix] Wakanda generator " + entry.id()
                            + " failed at chunk " + chunk.chunkX() + "," + chunk.chunkZ() + ": " + e);
                    e.printStackTrace();
                }
            }
        }
        // Flora last: trees and ground cover stand on top of the final terrain.
        WakandaFlora.generate(chunk);
    }

    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
}
