// Stand-in for the host's HolderGetter: only the members this mod calls.
package net.minecraft.core;

public class HolderGetter<T> {
}
