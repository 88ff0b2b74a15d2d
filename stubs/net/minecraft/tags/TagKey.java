// Stand-in for the host's TagKey: only the members this mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}
