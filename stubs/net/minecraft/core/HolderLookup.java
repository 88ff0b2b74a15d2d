// Stand-in for the host's HolderLookup: only the members this mod calls.
package net.minecraft.core;

public class HolderLookup<T> {
    public interface Provider {
    }
}
