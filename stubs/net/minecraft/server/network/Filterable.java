// Stand-in for the host's Filterable: only the members this mod calls.
package net.minecraft.server.network;

import java.util.Optional;

/** A text with an optional filtered variant (none here). */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }
}
